/*
 * Exposes one promise-based JS method, lookup, which scrapes app details for a package name from
 * its Play Store page. If that fails, it scrapes a Google search results page instead. All network
 * work runs on one background thread, so lookups are handled one after another in call order. The
 * promise is always resolved, never rejected, with a map whose found and source keys tell JS which
 * shape it got: playstore, google or link. Both parsers share connect and the firstText/firstAttr
 * helpers, which try selectors in order.
 */
package com.zenrorio.applizer

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class NativePlayLookupModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  /**
   * There is a single worker thread, so a slow page delays every queued lookup until it finishes
   * or hits the timeout set in connect.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()

  override fun getName(): String = "NativePlayLookup"

  /** Ends the executor's thread when the context goes; a reload makes a new module with its own. */
  override fun invalidate() {
    executor.shutdown()
    super.invalidate()
  }

  /**
   * Fetches and parses a page with a mobile user agent and an English language header. A network
   * error or a non-success HTTP status throws, and lookup relies on that to move to the next
   * source.
   */
  private fun connect(url: String): Document {
    return Jsoup.connect(url)
        .timeout(15_000)
        .userAgent(
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36"
        )
        .header("Accept-Language", "en-US,en;q=0.9")
        .followRedirects(true)
        .get()
  }

  /**
   * Run a CSS-selector query and return the first match's trimmed text, or null
   * if nothing matched. A selector that throws is skipped.
   */
  private fun firstText(doc: Document, selectors: List<String>): String? {
    // Selectors are tried in list order, so a match whose text is blank still falls through to the
    // next selector.
    for (sel in selectors) {
      val text = runCatching { doc.selectFirst(sel)?.text()?.trim() }.getOrNull()
      if (!text.isNullOrBlank()) return text
    }
    return null
  }

  /**
   * Same idea as firstText but reads an HTML attribute off the first match.
   */
  private fun firstAttr(doc: Document, selectors: List<String>, attr: String): String? {
    for (sel in selectors) {
      val value = runCatching { doc.selectFirst(sel)?.attr(attr)?.trim() }.getOrNull()
      if (!value.isNullOrBlank()) return value
    }
    return null
  }

  /**
   * Only found, source, packageName, url and screenshots are always set. Each other key is left
   * out when none of its selectors match.
   */
  private fun parsePlayStore(packageName: String, doc: Document): WritableNativeMap {
    val out = WritableNativeMap()
    out.putBoolean("found", true)
    out.putString("source", "playstore")
    out.putString("packageName", packageName)
    out.putString("url", "https://play.google.com/store/apps/details?id=$packageName&hl=en")

    firstText(
        doc,
        listOf(
            "[itemprop=\"name\"]",
            "h1[itemprop=\"name\"]",
            "h1 > span",
            "h1",
        ),
    )?.let { out.putString("title", it) }

    firstText(
        doc,
        listOf(
            "[itemprop=\"author\"] > span > a",
            "a[href^=\"/store/apps/dev\"]",
            "[itemprop=\"author\"]",
        ),
    )?.let { out.putString("developer", it) }

    firstText(
        doc,
        listOf(
            "div[data-g-id=\"description\"]",
            "[itemprop=\"description\"]",
        ),
    )?.let { out.putString("description", it) }

    // Rating is the first number in a star aria-label, e.g. a label "Rated 4.3 stars out of five"
    // yields 4.3.
    runCatching {
      doc.select("div[aria-label*=\"stars\"]").firstOrNull()?.attr("aria-label")
    }.getOrNull()?.let { ariaLabel ->
      val match = Regex("([0-9]+(?:\\.[0-9]+)?)").find(ariaLabel)?.groupValues?.get(1)
      match?.let { out.putDouble("rating", it.toDoubleOrNull() ?: 0.0) }
    }

    // This runs after the div lookup, so a span match replaces any div rating. If neither matches,
    // the rating key is absent.
    runCatching {
      doc.select("span[aria-label*=\"stars\"]").firstOrNull()?.attr("aria-label")
    }.getOrNull()?.let { ariaLabel ->
      val match = Regex("([0-9]+(?:\\.[0-9]+)?)").find(ariaLabel)?.groupValues?.get(1)
      match?.let { out.putDouble("rating", it.toDoubleOrNull() ?: 0.0) }
    }

    firstAttr(
        doc,
        listOf(
            "[itemprop=\"image\"]",
            "img[itemprop=\"image\"]",
            "div[data-g-id=\"header\"] img",
            "div[data-g-id=\"app-header\"] img",
        ),
        "src",
    )?.let { out.putString("icon", it) }

    // Only sources starting with http are kept, and the set drops repeated URLs while the array
    // keeps page order.
    val screenshots = WritableNativeArray()
    val seen = LinkedHashSet<String>()
    doc.select("img[alt=\"Screenshot image\"]").forEach { el ->
      val src = el.attr("src").trim()
      if (src.startsWith("http") && seen.add(src)) {
        screenshots.pushString(src)
      }
    }
    out.putArray("screenshots", screenshots)

    return out
  }

  private fun parseGoogleFallback(
      packageName: String,
      query: String,
      doc: Document,
  ): WritableNativeMap {
    val out = WritableNativeMap()
    // found stays false because search results only point at pages that may describe the app.
    out.putBoolean("found", false)
    out.putString("source", "google")
    out.putString("packageName", packageName)
    out.putString("query", query)
    out.putString("url", "https://www.google.com/search?q=${uriEncode(query)}")

    val results = WritableNativeArray()
    doc.select("a[href^=\"/url?q=\"]").forEach { a ->
      val h3 = a.selectFirst("h3") ?: return@forEach
      val title = h3.text()
      val href = a.attr("href").replace("/url?q=", "")
      val cleanHref = if (href.contains("&")) href.substringBefore("&") else href
      if (!cleanHref.startsWith("http") || cleanHref.contains("google.")) return@forEach

      val item = WritableNativeMap()
      item.putString("title", title)
      item.putString("url", cleanHref)

      // Snippet is taken from the nearest ancestor that holds a div[data-sncf]
      for (parent in a.parents()) {
        val snippet = parent.selectFirst("div[data-sncf]")?.text()
        if (snippet != null) {
          item.putString("snippet", snippet)
          break
        }
      }
      // An item is still added when no ancestor holds a snippet; it just has no snippet key.
      results.pushMap(item)
    }
    out.putArray("results", results)

    // imageUrl is a Google image search link built from the query, not a scraped image.
    out.putString(
        "imageUrl",
        "https://www.google.com/search?q=${uriEncode("$query app screenshots")}&tbm=isch",
    )
    return out
  }

  @ReactMethod
  fun lookup(packageName: String, promise: Promise) {
    // The work leaves the calling thread at once, and the promise is settled later from the
    // executor thread.
    executor.execute {
      try {
        // First try the canonical Play Store URL
        val playUrl = "https://play.google.com/store/apps/details?id=$packageName&hl=en"
        val doc = connect(playUrl)
        val titleText = doc.title().lowercase()
        val hasItemName = doc.select("[itemprop=\"name\"]").isNotEmpty()

        // A page whose title says "not found" or that has no [itemprop="name"] node
        // is treated as the app not being on the Play Store.
        if (titleText.contains("not found") || !hasItemName) {
          // Thrown on purpose so that an app missing from the store takes the same Google fallback
          // as a network failure.
          throw IllegalStateException("not on play store")
        }

        promise.resolve(parsePlayStore(packageName, doc))
        return@execute
      } catch (e: Exception) {
        try {
          val query = "$packageName android app"
          val fb =
              connect("https://www.google.com/search?q=${uriEncode(query)}")
          promise.resolve(parseGoogleFallback(packageName, query, fb))
        } catch (e2: Exception) {
          // Last resort when the Google fetch also fails: a bare store link, without the hl
          // parameter.
          val out = WritableNativeMap()
          out.putBoolean("found", false)
          out.putString("source", "link")
          out.putString("packageName", packageName)
          out.putString("url", "https://play.google.com/store/apps/details?id=$packageName")
          promise.resolve(out)
        }
      }
    }
  }

  private fun uriEncode(s: String): String {
    // URLEncoder writes spaces as +. Swapping in %20 gives e.g. "com.a android app" →
    // "com.a%20android%20app", and a literal + was already encoded as %2B, so there is no clash.
    return URLEncoder.encode(s, "UTF-8").replace("+", "%20")
  }
}
