// Stand-in for the IDE platform's HttpRequests, over java.net. The system property host.url.map
// ("https://a.example=http://localhost:8080,...") points URLs that start with a prefix at another base,
// so that servers which can't be reached are answered by local replacements.
package com.intellij.util.io;

import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public final class HttpRequests {
  public static final class HttpStatusException extends IOException {
    private final int myStatusCode;
    private final String myUrl;

    public HttpStatusException(@NotNull String message, int statusCode, @NotNull String url) {
      super(message);
      myStatusCode = statusCode;
      myUrl = url;
    }

    public int getStatusCode() {
      return myStatusCode;
    }

    public @NotNull String getUrl() {
      return myUrl;
    }

    @Override
    public String toString() {
      return super.toString() + ". Status=" + myStatusCode + ", Url=" + myUrl;
    }
  }

  public static @NotNull RequestBuilder request(@NotNull String url) {
    return new RequestBuilder(url);
  }

  static @NotNull String mapUrl(@NotNull String url) {
    String best = null;
    for (String entry : System.getProperty("host.url.map", "").split(",")) {
      int eq = entry.indexOf('=');
      if (eq > 0 && url.startsWith(entry.substring(0, eq)) && (best == null || eq > best.indexOf('='))) best = entry;
    }
    return best == null ? url : best.substring(best.indexOf('=') + 1) + url.substring(best.indexOf('='));
  }

  public static final class RequestBuilder {
    private final String myUrl;
    private String myUserAgent;
    private String myAccept;
    private boolean myGzip = true;

    private RequestBuilder(String url) {
      myUrl = url;
    }

    public @NotNull RequestBuilder userAgent(@Nullable String userAgent) {
      myUserAgent = userAgent;
      return this;
    }

    public @NotNull RequestBuilder accept(@Nullable String mimeType) {
      myAccept = mimeType;
      return this;
    }

    public @NotNull RequestBuilder gzip(boolean value) {
      myGzip = value;
      return this;
    }

    /**
     * The indicator is ignored here; the platform's HttpRequests reports download progress to it
     * and stops when it is cancelled.
     */
    public @NotNull String readString(@Nullable ProgressIndicator indicator) throws IOException {
      HttpURLConnection connection = (HttpURLConnection)new URL(mapUrl(myUrl)).openConnection();
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(60_000);
      if (myUserAgent != null) connection.setRequestProperty("User-Agent", myUserAgent);
      if (myAccept != null) connection.setRequestProperty("Accept", myAccept);
      if (myGzip) connection.setRequestProperty("Accept-Encoding", "gzip");
      try {
        int code = connection.getResponseCode();
        if (code >= 400) {
          // The exception carries the URL as requested, before mapping.
          throw new HttpStatusException("Request failed with status code " + code, code, myUrl);
        }
        InputStream raw = connection.getInputStream();
        try (InputStream stream = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(raw) : raw) {
          return new String(stream.readAllBytes(), charset(connection.getContentType()));
        }
      }
      finally {
        connection.disconnect();
      }
    }

    private static Charset charset(@Nullable String contentType) {
      int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
      return at < 0 ? StandardCharsets.UTF_8 : Charset.forName(contentType.substring(at + 8).split(";")[0].trim());
    }
  }
}
