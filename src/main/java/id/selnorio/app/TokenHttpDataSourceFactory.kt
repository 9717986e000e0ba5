package id.selnorio.app

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource

/**
 * HTTP data source that stamps `Authorization: Bearer <token>` on every request.
 *
 * The session token is resolved by [tokenProvider] on every `createDataSource()` call rather
 * than captured at construction, so a token that changes later is picked up by subsequent
 * data sources.
 */
class TokenHttpDataSourceFactory(
    private val tokenProvider: () -> String?,
) : DataSource.Factory {

    /**
     * Shared by all calls; each data source it creates is new, so a header set on one does not
     * reach others.
     */
    private val delegateFactory = DefaultHttpDataSource.Factory()
        // No redirect that switches protocol (https -> http would send the token in clear text). The
        // platform's connection follows the others, and drops the Authorization header when the host
        // changes.
        .setAllowCrossProtocolRedirects(false)

    override fun createDataSource(): DataSource {
        val dataSource = delegateFactory.createDataSource()
        val token = tokenProvider()
        // A null or blank token sends the request without an Authorization header.
        if (!token.isNullOrBlank()) {
            dataSource.setRequestProperty("Authorization", "Bearer $token")
        }
        return dataSource
    }
}
