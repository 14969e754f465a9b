/*
 * Adds query parameters to an endpoint string, replacing existing parameters whose decoded name
 * matches and keeping every other part. An endpoint that java.net.URI parses with a scheme and an
 * authority is rebuilt from its raw parts; any other endpoint is split by hand at '#' and '?'.
 * Both paths use mergeQuery, which keeps existing pairs in their raw form and appends the new ones
 * form-encoded.
 */
package app.stream

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal object NativeUrlQuery {
  fun withQueryParams(
    endpoint: String,
    query: Map<String, String>,
  ): String {
    // An empty map returns the endpoint untouched, including any query it already has.
    if (query.isEmpty()) return endpoint
    val uri = runCatching { URI(endpoint) }.getOrNull()?.takeIf { it.scheme != null && it.rawAuthority != null }
    return if (uri != null) {
      val baseEndpoint = uri.scheme + "://" + uri.rawAuthority + uri.rawPath
      val queryString = mergeQuery(uri.rawQuery.orEmpty(), query)
      val fragment = uri.rawFragment?.let { "#$it" }.orEmpty()
      if (queryString.isEmpty()) "$baseEndpoint$fragment" else "$baseEndpoint?$queryString$fragment"
    } else {
      // Relative forms such as /p?x=1 have no scheme, so they are handled here.
      appendQueryManually(endpoint, query)
    }
  }

  // Fallback for endpoints that URI cannot parse or that lack a scheme or authority.
  private fun appendQueryManually(
    endpoint: String,
    query: Map<String, String>,
  ): String {
    val fragmentIndex = endpoint.indexOf('#')
    val withoutFragment = if (fragmentIndex >= 0) endpoint.substring(0, fragmentIndex) else endpoint
    val fragment = if (fragmentIndex >= 0) endpoint.substring(fragmentIndex) else ""
    val queryIndex = withoutFragment.indexOf('?')
    val base = if (queryIndex >= 0) withoutFragment.substring(0, queryIndex) else withoutFragment
    val existingQuery = if (queryIndex >= 0) withoutFragment.substring(queryIndex + 1) else ""
    val mergedQuery = mergeQuery(existingQuery, query)
    return if (mergedQuery.isBlank()) base + fragment else base + "?" + mergedQuery + fragment
  }

  // Keeps existing pairs whose decoded key is not overridden, then appends the new parameters.
  private fun mergeQuery(
    existingQuery: String,
    appendQuery: Map<String, String>,
  ): String {
    if (existingQuery.isBlank()) return buildQuery(appendQuery)

    // Keys are compared in decoded form on both sides.
    val overrideKeys = appendQuery.keys.mapTo(mutableSetOf(), ::decodeComponent)
    val retained =
        parseRawPairs(existingQuery)
        .filterNot { overrideKeys.contains(it.key) }
        .joinToString("&") { it.rawPair }
    val appended = buildQuery(appendQuery)

    return listOfNotNull(retained, appended)
      .filter { it.isNotBlank() }
      .joinToString("&")
  }

  private data class RawPair(
    val key: String,
    val rawPair: String,
  )

  private fun parseRawPairs(query: String): List<RawPair> =
      if (query.isBlank()) {
          emptyList()
      } else {
          query
        .split("&")
        .filter { it.isNotBlank() }
        .mapNotNull { pair ->
          val separator = pair.indexOf('=')
          val encodedKey = if (separator >= 0) pair.substring(0, separator) else pair
          // Pairs with an empty key, such as =v, are dropped; a pair without '=' uses its whole
          // text as the key.
          if (encodedKey.isBlank()) {
              null
          } else {
              RawPair(
                      key = decodeComponent(encodedKey),
                      rawPair = pair,
              )
          }
        }
    }

  private fun buildQuery(query: Map<String, String>): String =
  query.entries.joinToString("&") { (key, value) ->
    "${URLEncoder.encode(key, StandardCharsets.UTF_8.toString())}=${URLEncoder.encode(value, StandardCharsets.UTF_8.toString())}"
  }

  private fun decodeComponent(value: String): String =
  runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.toString()) }.getOrDefault(value)
}
