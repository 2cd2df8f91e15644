package pt.jalleren.mtmauto;

/**
 * Identificadores de recursos gerados automaticamente. Esta classe
 * não deve ser modificada manualmente.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int logo=2131165277;
    }

    public static final class id {
        private id() {}

        public static int arranque=2131230781;
        public static int puxar=2131230835;
        public static int sem_rede=2131230855;
        public static int tentar_outra_vez=2131230882;
        public static int web=2131230902;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main=2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=2131492864;
    }

    public static final class string {
        private string() {}

        /** Nome do MTMAuto. */
        public static int app_name=2131558428;
        public static int sem_rede=2131558437;
        public static int sem_rede_nota=2131558438;
        public static int tentar_outra_vez=2131558440;
    }

    public static final class style {
        private style() {}

        /** Tema do MTM Auto. */
        public static int Tema_MTMAuto=2131624124;
    }
}
