/*
 * Robolectric tests run MainActivity through its real lifecycle and then call its WebView client
 * callbacks, back dispatcher and swipe listener directly. They check which of the two overlay
 * screens is visible, which URL the shadow WebView last loaded, and which intents leave the app.
 * Each test builds a fresh activity with inicia, so no state carries over between tests. The
 * extension properties below only look up views, shadows or fields on the activity they are called
 * on.
 */
package pt.jalleren.mtmauto

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.*
import androidx.swiperefreshlayout.widget.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import pt.jalleren.mtmauto.MainActivity.Companion.INICIO

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val pm = RuntimeEnvironment.getApplication().packageManager
    /**
     * Every failure test reuses this one error object and varies only the request, so the outcome
     * depends on the request alone.
     */
    private val erro = object : WebResourceError() { override fun getErrorCode() = -2; override fun getDescription() = "" }

    /**
     * setup drives the activity from creation to resumed and visible, and a null intent gives the
     * default launch.
     */
    private fun inicia(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    private val MainActivity.web get() = findViewById<WebView>(R.id.web)
    private val MainActivity.sombra get() = shadowOf(web)
    private val MainActivity.cliente get() = sombra.webViewClient
    private val MainActivity.puxar get() = findViewById<SwipeRefreshLayout>(R.id.puxar)
    /**
     * Reads a private field by reflection because the listener and progress drawable have no
     * public getter, so a renamed library field fails the test.
     */
    private fun MainActivity.campo(nome: String) = SwipeRefreshLayout::class.java.getDeclaredField(nome).apply { isAccessible = true }.get(puxar)
    /**
     * Order is fixed as arranque then sem_rede, so listOf(VISIBLE, GONE) means the splash is shown
     * and the no-network screen is hidden.
     */
    private val MainActivity.ecras get() = listOf(R.id.arranque, R.id.sem_rede).map { findViewById<View>(it).visibility }
    /**
     * principal false marks a subresource such as an image, which is what lets the tests tell a
     * page error from an asset error.
     */
    private fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun arrancaPeloLancadorComOInicio() {
        val lancador = pm.getLaunchIntentForPackage("pt.jalleren.mtmauto")!!
        val a = inicia(lancador).get()
        assertEquals(MainActivity::class.java.name, lancador.component?.className)
        assertEquals(R.style.Tema_MTMAuto, a.applicationInfo.theme)
        assertEquals(listOf(View.VISIBLE, View.GONE), a.ecras)
        assertEquals(INICIO, a.sombra.lastLoadedUrl)
        val s = a.web.settings
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled && s.databaseEnabled && s.loadWithOverviewMode &&
            s.useWideViewPort && !s.mediaPlaybackRequiresUserGesture && s.cacheMode == WebSettings.LOAD_DEFAULT)
        assertTrue(s.userAgentString.endsWith(" MTMAuto-Android/1.0"))
        val fundo = Color.parseColor("#08090C")
        // A set of three colours equals a one-element set only when all three are fundo.
        assertEquals(setOf(fundo), setOf(a.sombra.backgroundColor, a.window.statusBarColor, a.window.navigationBarColor))
    }

    @Test
    fun paginaCarregadaEscondeArranqueEPara() {
        val a = inicia().get()
        // Refreshing is switched on first so the assertion shows that onPageFinished clears it.
        a.puxar.isRefreshing = true
        a.cliente.onPageFinished(a.web, INICIO)
        assertEquals(listOf(View.GONE, View.GONE), a.ecras)
        assertFalse(a.puxar.isRefreshing)
    }

    @Test
    fun soOErroDoDocumentoMostraSemRede() {
        val a = inicia().get()
        // A failed subresource leaves the splash up and the no-network screen hidden; only the
        // main-frame error below swaps them.
        a.cliente.onReceivedError(a.web, pedido("$INICIO/logo.png", false), erro)
        assertEquals(listOf(View.VISIBLE, View.GONE), a.ecras)
        a.cliente.onReceivedError(a.web, pedido(INICIO), erro)
        assertEquals(listOf(View.GONE, View.VISIBLE), a.ecras)
    }

    @Test
    fun tentarOutraVezVoltaAoInicio() {
        val a = inicia().get()
        // A different page is loaded first, so the check below shows that retry loads INICIO.
        a.web.loadUrl("https://webapp.example/falhou")
        a.cliente.onReceivedError(a.web, pedido("https://webapp.example/falhou"), erro)
        a.findViewById<View>(R.id.tentar_outra_vez).performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), a.ecras)
        assertEquals(INICIO, a.sombra.lastLoadedUrl)
    }

    @Test
    fun linksDoSiteFicamOsOutrosSaem() {
        val a = inicia().get()
        val fora = listOf("https://b.example/", "https://xwebapp.example/")
        // The xwebapp.example address shares the suffix without a dot and must count as outside,
        // while the supabase subdomain stays inside.
        for (url in listOf("https://webapp.example/", "https://a.webapp.example/", "https://a.supabase.co/") + fora) {
            assertEquals(url, url in fora, a.cliente.shouldOverrideUrlLoading(a.web, pedido(url)))
            // nextStartedActivity consumes the intent, so each pass sees only what its own URL
            // started, and null for addresses kept inside.
            assertEquals(url, if (url in fora) Intent.ACTION_VIEW to url else null, shadowOf(a).nextStartedActivity?.let { it.action to it.dataString })
        }
        // From here an unresolvable intent throws ActivityNotFoundException, so the custom scheme
        // passes only if the call still returns true without crashing.
        shadowOf(a.application).checkActivities(true)
        assertTrue(a.cliente.shouldOverrideUrlLoading(a.web, pedido("mtm:x")))
    }

    @Test
    fun puxarRecarrega() {
        val a = inicia().get()
        (a.campo("mListener") as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, a.sombra.reloadInvocations)
        assertEquals(Color.parseColor("#D2A63C"), (a.campo("mProgress") as CircularProgressDrawable).colorSchemeColors[0])
    }

    @Test
    fun voltarRecuaNaHistoriaESaiSemEla() {
        val a = inicia().get()
        // Two entries give exactly one step back: the first press goes back and keeps the
        // activity, the second finds no history and finishes it.
        a.sombra.pushEntryToHistory(INICIO)
        a.sombra.pushEntryToHistory("https://webapp.example/carros")
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, a.sombra.goBackInvocations)
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun linkNoArranqueAbreSoOsDoSite() {
        // The browsable category matches how a browser sends the link, and resolveActivity checks
        // the manifest filter.
        val site = link("https://m.webapp.example/carro/7").addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(MainActivity::class.java.name, pm.resolveActivity(site, 0)?.activityInfo?.name)
        assertEquals(site.dataString, inicia(site).get().sombra.lastLoadedUrl)
        // Another host, a non-https scheme on the site host, and an https string with no authority
        // each fall back to INICIO.
        for (outro in listOf("https://b.example/x", "ftp://webapp.example/x", "https:webapp.example")) {
            assertEquals(outro, INICIO, inicia(link(outro)).get().sombra.lastLoadedUrl)
        }
    }

    @Test
    fun linkNaAppAbertaCarregaSoOsDoSite() {
        val c = inicia()
        // singleTask delivers later links through onNewIntent, which c.newIntent calls on the same
        // instance.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, pm.getActivityInfo(c.get().componentName, 0).launchMode)
        c.newIntent(link("https://b.example/x"))
        assertEquals(INICIO, c.get().sombra.lastLoadedUrl)
        val carro = "https://webapp.example/carro/7"
        c.newIntent(link(carro))
        assertEquals(carro, c.get().sombra.lastLoadedUrl)
    }
}
