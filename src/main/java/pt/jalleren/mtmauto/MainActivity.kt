package pt.jalleren.mtmauto

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Casca Android do MTM Auto — carrega a app web numa WebView, dentro da
 * moldura nativa (barra de estado, puxar para recarregar, regresso).
 */
class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var puxar: SwipeRefreshLayout
    private lateinit var arranque: View
    private lateinit var semRede: View

    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        // A WebView não desenha por baixo das barras de sistema.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Barras de sistema com a cor de fundo do site.
        window.statusBarColor = Color.parseColor("#08090C")
        window.navigationBarColor = Color.parseColor("#08090C")

        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        puxar = findViewById(R.id.puxar)
        arranque = findViewById(R.id.arranque)
        semRede = findViewById(R.id.sem_rede)

        val s: WebSettings = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.loadWithOverviewMode = true
        s.useWideViewPort = true                   // renderiza como ecrã largo
        s.mediaPlaybackRequiresUserGesture = false
        s.cacheMode = WebSettings.LOAD_DEFAULT
        // Identifica a casca nativa no user agent.
        s.userAgentString = s.userAgentString + " MTMAuto-Android/1.0"

        web.setBackgroundColor(Color.parseColor("#08090C"))
        web.overScrollMode = View.OVER_SCROLL_NEVER

        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(vista: WebView?, url: String?) {
                // Runs after every load, including swipe reloads, so it also stops the refresh
                // spinner.
                arranque.visibility = View.GONE
                puxar.isRefreshing = false
            }

            override fun onReceivedError(
                vista: WebView,
                pedido: WebResourceRequest,
                erro: WebResourceError
            ) {
                // Só mostra o ecrã sem rede se o documento principal falhou —
                // falhas de subrecursos são ignoradas.
                if (pedido.isForMainFrame) {
                    // The splash is hidden so it cannot cover the no-network screen.
                    arranque.visibility = View.GONE
                    semRede.visibility = View.VISIBLE
                }
            }

            override fun shouldOverrideUrlLoading(vista: WebView, pedido: WebResourceRequest): Boolean {
                val destino: Uri = pedido.url
                val host = destino.host
                // Domínios da aplicação ficam DENTRO da casca: o site e o
                // Supabase.
                val interno = host != null &&
                    (noDominio(host, "webapp.example") || noDominio(host, "supabase.co"))
                // Returning false lets the WebView load the link itself; true means the app has
                // handled it.
                if (interno) return false
                // Links para fora abrem na app própria, não dentro da WebView.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, destino))
                } catch (e: ActivityNotFoundException) {
                    // Sem app que o abra: ignora-se.
                }
                return true
            }
        }

        // Puxar para recarregar.
        puxar.setColorSchemeColors(Color.parseColor("#D2A63C"))
        puxar.setProgressBackgroundColorSchemeColor(Color.parseColor("#12141A"))
        // The spinner stays visible until onPageFinished clears it.
        puxar.setOnRefreshListener { web.reload() }

        findViewById<View>(R.id.tentar_outra_vez).setOnClickListener {
            // A retry always restarts from the home page, not from the page that failed.
            semRede.visibility = View.GONE
            arranque.visibility = View.VISIBLE
            web.loadUrl(INICIO)
        }

        // Retrocede na história da WebView antes de sair da app (voltar vai
        // "uma página atrás", como num browser).
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With no history left, back closes the activity.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // Links do site abrem diretamente no sítio certo dentro da app; caso
        // contrário, abre a página inicial.
        val uri = intent?.data
        // Any other incoming link is ignored and the home page loads instead.
        val destino = uri?.takeIf { doSite(it) }?.toString() ?: INICIO
        web.loadUrl(destino)
    }

    // Carrega links do site que chegam à instância já aberta.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data
        // Links from elsewhere leave the current page as it is.
        if (uri != null && doSite(uri)) web.loadUrl(uri.toString())
    }

    /**
     * Matches the exact host or any subdomain; the leading dot means "api.webapp.example" matches
     * while "xwebapp.example" does not.
     */
    private fun noDominio(host: String, dominio: String): Boolean =
        host.equals(dominio, ignoreCase = true) || host.endsWith(".$dominio", ignoreCase = true)

    /**
     * Only http or https links on the site's domain count; a link with no host is rejected.
     */
    private fun doSite(uri: Uri): Boolean {
        val host = uri.host ?: return false
        val esquema = uri.scheme?.lowercase()
        return (esquema == "https" || esquema == "http") && noDominio(host, "webapp.example")
    }

    companion object {
        const val INICIO = "https://webapp.example/sinais"
    }
}
