/*
 * Tests the Play lookup module against canned pages from a local HTTP server, so no real network
 * is reached. PlayPages installs a JVM-wide https handler that sends requests for the two hosts to
 * that server, matched by path and query. Each test registers its pages, then lookup starts the
 * app, calls the module with a JsPromise and flattens the answer. The three tests cover three
 * cases: a parsed Play Store listing, a fall back to Google search results, and a bare link when
 * both fail.
 */
package com.zenrorio.applizer

import com.facebook.react.bridge.WritableNativeMap
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Play Store and Google search pages, served on 127.0.0.1: https to those two hosts is routed here. */
object PlayPages {
  /**
   * Keyed by path + "?" + query, as the handler rebuilds it, with the status and body as value.
   * Each serve adds or replaces an entry, and nothing removes them.
   */
  private val pages = mutableMapOf<String, Pair<Int, String>>()
  /**
   * Port 0 lets the OS pick a free port, which is read later from server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val query = exchange.requestURI.query.orEmpty()
      val (status, body) = pages[exchange.requestURI.path + "?" + query]
          ?: (404 to "<html><head><title>Not Found</title></head></html>")
      val bytes = body.toByteArray()
      // The length is the byte count of the UTF-8 body, not the string length.
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    start()
  }

  init {
    // A stream handler factory can be set only once per JVM, and a second call throws Error.
    // Returning null for other protocols leaves Java's default handlers in place.
    URL.setURLStreamHandlerFactory { protocol ->
      if (protocol != "https") null
      else object : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
          // Any other https host fails with IOException.
          if (url.host != "play.google.com" && url.host != "www.google.com") throw IOException("no network here")
          // url.file keeps both path and query. NO_PROXY keeps a configured proxy from taking the
          // local call.
          return URL("http", "127.0.0.1", server.address.port, url.file).openConnection(Proxy.NO_PROXY)
        }
      }
    }
  }

  fun serve(pathAndQuery: String, status: Int, body: String) { pages[pathAndQuery] = status to body }
}

@RunWith(RobolectricTestRunner::class)
class PlayLookupTest {
  /**
   * Starts a fresh app for each lookup. A rejected lookup throws out of await and fails the test.
   */
  private fun lookup(pkg: String): Map<String, Any?> {
    val module = startApp().module<NativePlayLookupModule>()
    return (JsPromise().also { module.lookup(pkg, it) }.await() as WritableNativeMap).toHashMap()
  }

  @Test
  fun listingFromPlayStore() {
    // Two ratings and four screenshot images are on the page. The expected result takes 4.3 from
    // the span rather than 3.9 from the div. It drops the relative /s0.png and the repeated
    // s1.png, keeping the first-seen order.
    PlayPages.serve("/store/apps/details?id=com.example.maps&hl=en", 200, """
      <html><head><title>Maps - Apps on Google Play</title></head><body>
      <h1 itemprop="name"><span>Maps</span></h1>
      <div itemprop="author"><span><a href="/store/apps/dev?id=1">Example Inc.</a></span></div>
      <div data-g-id="description">Find your way.</div>
      <div aria-label="Rated 3.9 stars out of five stars"></div>
      <span aria-label="Rated 4.3 stars out of five stars"></span>
      <img itemprop="image" src="https://img.example/icon.png">
      <img alt="Screenshot image" src="https://img.example/s1.png">
      <img alt="Screenshot image" src="/s0.png">
      <img alt="Screenshot image" src="https://img.example/s2.png">
      <img alt="Screenshot image" src="https://img.example/s1.png">
      </body></html>""")
    assertEquals(mapOf(
        "found" to true, "source" to "playstore", "packageName" to "com.example.maps",
        "url" to "https://play.google.com/store/apps/details?id=com.example.maps&hl=en",
        "title" to "Maps", "developer" to "Example Inc.", "description" to "Find your way.", "rating" to 4.3,
        "icon" to "https://img.example/icon.png", "screenshots" to listOf("https://img.example/s1.png", "https://img.example/s2.png")),
        lookup("com.example.maps"))
  }

  @Test
  fun searchHitsWhenNotOnPlayStore() {
    // A 200 page titled Not Found is expected to count as absent, so the module goes on to the
    // search.
    PlayPages.serve("/store/apps/details?id=com.example.gone&hl=en", 200,
        "<html><head><title>Not Found</title></head><body><h1>Not Found</h1></body></html>")
    // Only two of the four results are expected: the one linking to a google.com host and the
    // relative one are dropped. The Mirror link has no &sa= yet still yields its full url.
    PlayPages.serve("/search?q=com.example.gone android app", 200, """
      <html><body>
      <div><a href="/url?q=https://apps.example/gone&sa=U"><h3>Gone app</h3></a><div data-sncf="1">A gone app.</div></div>
      <div><a href="/url?q=https://maps.google.com/gone&sa=U"><h3>On Google</h3></a></div>
      <div><a href="/url?q=/relative&sa=U"><h3>Relative</h3></a></div>
      <div><a href="/url?q=https://mirror.example/gone"><h3>Mirror</h3></a><div data-sncf="1">A copy.</div></div>
      </body></html>""")
    // The returned urls are expected to carry spaces as %20, while the query field keeps plain
    // spaces.
    val query = "com.example.gone%20android%20app"
    assertEquals(mapOf(
        "found" to false, "source" to "google", "packageName" to "com.example.gone", "query" to "com.example.gone android app",
        "url" to "https://www.google.com/search?q=$query",
        "results" to listOf(
            mapOf("title" to "Gone app", "url" to "https://apps.example/gone", "snippet" to "A gone app."),
            mapOf("title" to "Mirror", "url" to "https://mirror.example/gone", "snippet" to "A copy.")),
        "imageUrl" to "https://www.google.com/search?q=$query%20app%20screenshots&tbm=isch"),
        lookup("com.example.gone"))
  }

  @Test
  fun linkWhenBothFail() {
    // With both pages answering 503, only a Play Store link is expected, without hl=en.
    PlayPages.serve("/store/apps/details?id=com.example.down&hl=en", 503, "down")
    PlayPages.serve("/search?q=com.example.down android app", 503, "down")
    assertEquals(mapOf(
        "found" to false, "source" to "link", "packageName" to "com.example.down",
        "url" to "https://play.google.com/store/apps/details?id=com.example.down"),
        lookup("com.example.down"))
  }
}
