package com.obterel.http;

import com.fasterxml.jackson.jr.ob.JSON;
import com.obterel.DcToolBuildConst;
import com.obterel.dc.DcFirmware;
import com.obterel.http.json.UpgradeRequest;
import com.obterel.http.json.UpgradeResponse;
import com.obterel.tasks.DcToolContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import net.dalvavex.lib.net.ServiceAvailable;
import net.dalvavex.lib.text.HexConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"WeakerAccess", "unused"})
public class HttpServicesApi {
    // These are the standard endpoints. The compute methods let system properties replace them.
    private static final String URI_FOR_UPGRADES = "https://upgrade.vendor.example/api/upgrade";
    private static final String URI_FOR_UPDATES = "https://www.vendor.example/toolbox/update_v2.txt";
    private static final String URI_FOR_UPDATES_FOR_TESTERS = "https://www.vendor.example/toolbox/update_vtesters.txt";

    private static final Logger Log = LoggerFactory.getLogger(HttpServicesApi.class);

    @NotNull
    private final URI uriForUpdates;
    @NotNull
    private final URI uriForUpgrades;
    @NotNull
    private final HttpClient httpClient;
    @NotNull
    private final String userAgent;
    @NotNull
    private final ServiceAvailable checkerForUpgrades;

    //
    //  Constructors and related utilities
    //
    public HttpServicesApi(@NotNull String userAgent) {
        uriForUpdates = computeUriForUpdates();
        uriForUpgrades = computeUriForUpgrades();
        // HttpClient falls back to HTTP/1.1 when the server does not offer HTTP/2. NORMAL
        // redirects are followed, except from HTTPS to HTTP.
        httpClient = HttpClient
                .newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        this.userAgent = userAgent;
        // This must run after uriForUpgrades is assigned, since the checker is derived from it.
        checkerForUpgrades = buildCheckerForUpgrades();
    }

    // The scheme test is case-sensitive, and getScheme is null for a relative URI. Anything that
    // fails it, such as file:, is read through URL.openStream instead.
    private static boolean isHttp(@NotNull URI url) {
        var protocol = url.getScheme();
        return "http".equals(protocol) || "https".equals(protocol);
    }

    @NotNull
    private URI computeUriForUpgrades() {
        //  For testing purpose, the uri for upgrades can be changed through the
        //  forceUpgradeUri system property.
        var forcedUri = System.getProperty("forceUpgradeUri");
        if (forcedUri != null) {
            try {
                // The URI constructor only checks syntax, so a value without a scheme or host is
                // accepted; buildCheckerForUpgrades handles that form.
                URI validatedUri = new URI(forcedUri);
                Log.warn("Application uses a non-standard URI for upgrades. Remove forceUpgradeUri=... from production builds.");
                return validatedUri;
            } catch (URISyntaxException e) {
                // A malformed override falls back to the standard URI rather than failing
                // construction.
                Log.error("Invalid URI for upgrades: {}. Using standard URI.", forcedUri);
            }
        }
        return URI.create(URI_FOR_UPGRADES);
    }

    @NotNull
    private URI computeUriForUpdates() {
        //  For testing purpose, the uri for updates can be changed through the
        //  forceUpdateUri system property.
        var forcedUri = System.getProperty("forceUpdateUri");
        if (forcedUri != null) {
            try {
                URI validatedUri = new URI(forcedUri);
                Log.warn("Application uses a non-standard URI for updates. Remove forceUpdateUri=... from production builds.");
                return validatedUri;
            } catch (URISyntaxException e) {
                Log.error("Invalid URI for updates: {}. Using standard URI.", forcedUri);
            }
        }

        //  Builds for testers download updates from a separate URI.
        if (DcToolBuildConst.BUILD_FOR_TESTERS) {
            return URI.create(URI_FOR_UPDATES_FOR_TESTERS);
        }
        return URI.create(URI_FOR_UPDATES);
    }

    @NotNull
    private ServiceAvailable buildCheckerForUpgrades() {
        String host = uriForUpgrades.getHost();
        int port = uriForUpgrades.getPort();

        if (host != null) {
            // A port of -1 means none was given. Schemes other than http and https keep -1.
            if (port == -1) {
                //  The URL doesn't specify an explicit port. The most appropriate
                //  port is computed based on the protocol.
                final var protocol = uriForUpgrades.getScheme();
                if ("http".equals(protocol)) {
                    port = 80;
                } else if ("https".equals(protocol)) {
                    port = 443;
                }
            }
        } else {
            //  A bare host name like "somehost.local" is detected as "scheme" and
            //  "scheme-specific-part" even if the scheme is different.
            //  In such a case we have to manually extract host and port/
            final var match = Pattern.compile(":([0-9]+)$").matcher(uriForUpgrades.toString());
            if (match.find()) {
                host = uriForUpgrades.toString().substring(0, match.start());
                port = Integer.parseInt(match.group(1), 10);
            } else {
                host = uriForUpgrades.toString();
                port = -1;
            }
        }

        return new ServiceAvailable(host, port);
    }

    //
    //  Private utilities
    //
    @NotNull
    private String getErrorMessageForHttpStatus(@NotNull ResourceBundle resources, int responseCode) {
        // Case order is irrelevant here. Every status not listed goes to the default branch.
        switch (responseCode) {
        case 401:
            return resources.getString("task_status_msg_err_http_unauthorised");
        case 403:
            return resources.getString("task_status_msg_err_http_forbidden");
        case 404:
            return resources.getString("task_status_msg_err_http_not_found");
        case 407:
            return resources.getString("task_status_msg_err_http_proxy_unauthorised");
        case 429:
            return resources.getString("task_status_msg_err_http_too_many_requests");
        case 400:
            return resources.getString("task_status_msg_err_http_bad_request");
        case 500:
            return resources.getString("task_status_msg_err_http_internal_server_error");
        case 502:
            return resources.getString("task_status_msg_err_http_bad_gateway");
        case 503:
            return resources.getString("task_status_msg_err_http_service_unavailable");
        case 504:
            return resources.getString("task_status_msg_err_http_gateway_timeout");
        default:
            // The status is inserted as argument {0} of the localised pattern.
            return (new MessageFormat(resources.getString("task_status_msg_err_http_unexpected_response_status"))).format(new Object[] { responseCode });
        }
    }

    //
    //  getters and other public methods
    //
    public boolean upgradesAvailable() {
        return checkerForUpgrades.isAvailable(2500);
    }

    /**
     *  Obtains the version and download information for the firmwares used by the currently supported DCs.
     *
     *  @return downloaded information about the currently supported DCs or {@code null} if no {@code RatioUpdates}
     *  could be retrieved.
     */
    @Nullable
    public RatioUpdates checkForUpdates() {
        // The scheme decides the path: http or https go through HttpClient, and everything else
        // goes through URL.openStream.
        return isHttp(uriForUpdates) ? getUpdatesFromHttp() : getUpdatesFromUri();
    }

    /**
     *  Obtains the version and download information for the firmwares used by the currently supported DCs
     *  downloading them from a local URI (for testings).
     *  <p>There are two similar implementations: one for downloading information using
     *  HTTP and another one for downloading information using a local URI. They're not identical because
     *  different API (and error codes, too) are used.</p>
     *
     *  @return downloaded information about the currently supported DCs or {@code null} if no {@code RatioUpdates}
     *  could be retrieved.
     *
     *  @see #getUpdatesFromHttp
     */
    @Nullable
    private RatioUpdates getUpdatesFromUri() {
        try {
            // toURL throws MalformedURLException when no protocol handler exists for the scheme.
            // The inner try-with-resources closes the stream even when parsing throws.
            try (final InputStream updates = uriForUpdates.toURL().openStream()) {
                Log.trace("Loading updates from local URI: {}", uriForUpdates);
                return RatioUpdates.createFromProperties(updates);
            }
        } catch (MalformedURLException exUrl) {
            Log.error("Unsupported URL: {}", uriForUpdates);
        } catch (IOException exIo) {
            Log.error("I/O error while downloading updates: {}", exIo.getMessage());
        }
        return null;
    }

    /**
     *  Obtains the version and download information for the firmwares used by the currently supported DCs
     *  usingan HTTP GET request.
     *  <p>There are two similar implementations: one for downloading information using
     *  HTTP and another one for downloading information using a local URI. They're not identical because
     *  different API (and error codes, too) are used.</p>
     *
     *  @return downloaded information about the currently supported DCs or {@code null} if no {@code RatioUpdates}
     *  could be retrieved.
     *
     *  @see #getUpdatesFromUri
     */
    @Nullable
    private RatioUpdates getUpdatesFromHttp() {
        RatioUpdates result = null;

        try {
            HttpRequest request = HttpRequest
                    .newBuilder()
                    .header("User-Agent", userAgent)
                    .GET()
                    .uri(uriForUpdates)
                    .build();

            Log.debug("Sending request for updates to: {}", uriForUpdates);
            // Only a 200 status gets a subscriber that streams the body. Redirects have already
            // been followed by this point.
            HttpResponse<InputStream> response = httpClient.send(
                    request,
                    info -> (info.statusCode() == HttpURLConnection.HTTP_OK)
                            ? HttpResponse.BodySubscribers.ofInputStream() : null
            );
            InputStream body = response.body();

            if (body != null) {
                // The stream is closed even if parsing throws.
                try (body) {
                    result = RatioUpdates.createFromProperties(body);
                }
            } else {
                Log.error("No data received from: {}", uriForUpdates);
            }
        } catch (IOException e) {
            Log.error("I/O error while downloading updates: {}", e.getMessage());
        } catch (InterruptedException e) {
            Log.error("Download of updates interrupted: {}", e.getMessage());
            // The interrupt flag is restored so callers can still see it; the result stays null.
            Thread.currentThread().interrupt();
        }

        return result;
    }


    /**
     *  Downloads firmware for the specified DC using the configuration data passed.
     *
     *  @param info information about the firmware to download
     *  @return an object containing all the downloaded information about the firmware.
     */
    @Nullable
    public DcFirmware downloadFirmwareUpdate(@NotNull RatioFwUpdates.Info info) {
        return isHttp(info.uri) ? downloadFirmwareUpdateFromHttp(info) : downloadFirmwareUpdateFromUri(info);
    }

    /**
     *  Downloads firmware for the specified DC using a local URI (for testings).
     *
     *  @see #downloadFirmwareUpdate
     *  @see #downloadFirmwareUpdateFromHttp
     */
    @Nullable
    private DcFirmware downloadFirmwareUpdateFromUri(@NotNull RatioFwUpdates.Info info) {
        try {
            // The hash is parsed before the stream is opened, so a malformed MD5 aborts before any
            // data is read.
            final var md5 = HexConverter.parseHexString(info.md5);
            try (final var firmware = info.uri.toURL().openStream()) {
                Log.trace("Loading firmware from local URI: {}", info.uri);
                var newFirmware = new DcFirmware();
                // A false return from read yields null, as does any caught exception.
                if (newFirmware.read(firmware, md5)) {
                    return newFirmware;
                }
                Log.error("Download of firmware failed");
            }
        } catch (MalformedURLException exUrl) {
            Log.error("Unsupported URL: {}", info.uri);
        } catch (IOException exIo) {
            Log.error("I/O error while downloading updates: {}", exIo.getMessage());
        } catch (HexConverter.InvalidHexDigitException exMd5) {
            Log.error("Invalid MD5 string: {}", exMd5.getMessage());
        }
        return null;
    }

    /**
     *  Downloads firmware for the specified DC using HTTP and the configuration data passed.
     *
     *  @see #downloadFirmwareUpdate
     *  @see #downloadFirmwareUpdateFromUri
     */
    @Nullable
    private DcFirmware downloadFirmwareUpdateFromHttp(@NotNull RatioFwUpdates.Info info) {
        try {
            // The hash is parsed before the request is sent, so a malformed MD5 never starts a
            // download.
            final var md5 = HexConverter.parseHexString(info.md5);
            HttpRequest request = HttpRequest
                    .newBuilder()
                    .header("User-Agent", userAgent)
                    .GET()
                    .uri(info.uri)
                    .build();

            Log.debug("Downloading firmware from: {}", info.uri);
            HttpResponse<InputStream> response = httpClient.send(
                    request,
                    responseInfo -> (responseInfo.statusCode() == HttpURLConnection.HTTP_OK)
                            ? HttpResponse.BodySubscribers.ofInputStream() : null);

            var firmware = response.body();
            if (firmware != null) {
                try (firmware) {
                    var newFirmware = new DcFirmware();
                    if (newFirmware.read(firmware, md5)) {
                        return newFirmware;
                    }
                    Log.error("Download of firmware failed");
                }
            } else {
                Log.error("No data received from: {}", info.uri);
            }
        } catch (IOException exIo) {
            Log.error("I/O error while downloading firmware: {}", exIo.getMessage());
        } catch (InterruptedException exInterrupted) {
            Log.error("Download of firmware interrupted: {}", exInterrupted.getMessage());
            Thread.currentThread().interrupt();
        } catch (HexConverter.InvalidHexDigitException exMd5) {
            Log.error("Invalid MD5 string: {}", exMd5.getMessage());
        }
        return null;
    }


    /**
     *  Sends an upgrade request for a DC to the online server.
     *
     *  @param resources  the resource bundle containing all the localised strings used by the application
     *  @param data  the JSON beans for the request
     *  @return an object containing the response sent by the server and the request that generated it.
     */
    @NotNull
    public UpgradeResult sendUpgradeRequest(@NotNull ResourceBundle resources, @NotNull UpgradeRequest data) {
        try {
            HttpRequest request = HttpRequest
                    .newBuilder()
                    .header("Accept", "application/json")
                    .header("Accept-Charset", "UTF-8")
                    .header("Accept-Language", DcToolContext.getInstance().getCurrentLocale().getLanguage())
                    .header("Content-Type", "application/json")
                    .header("Cache-control", "no-cache")
                    .header("User-Agent", userAgent)
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.std.asString(data)))
                    .uri(uriForUpgrades)
                    .build();

            Log.debug("Sending request for upgrades to: {}", uriForUpgrades);
            // The body is decoded as UTF-8 regardless of any charset the response declares.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response != null) {
                var responseCode = response.statusCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Only a 200 status is parsed. A malformed JSON body raises an IOException
                    // subclass and ends in the I/O failure message.
                    return UpgradeResult.newFromResponse(data, JSON.std.beanFrom(UpgradeResponse.class, response.body()));
                } else {
                    Log.error("Unexpected response from server:  status {}", responseCode);
                    // Any other status becomes a localised failure message instead of an
                    // exception.
                    return UpgradeResult.newFromFailure(getErrorMessageForHttpStatus(resources, responseCode));
                }
            } else {
                Log.error("No data received from: {}", uriForUpgrades);
                return UpgradeResult.newFromFailure(resources.getString("task_status_msg_err_http_no_response"));
            }
        } catch (IOException exIo) {
            Log.error("I/O error while contacting the server: {}", exIo.getMessage());
            return UpgradeResult.newFromFailure(resources.getString("task_status_msg_err_http_io_failure"));
        } catch (InterruptedException exInterrupted) {
            Log.error("Server call interrupted: {}", exInterrupted.getMessage());
            // The interrupt flag is restored before returning the failure result.
            Thread.currentThread().interrupt();
            return UpgradeResult.newFromFailure(resources.getString("task_status_msg_err_http_call_interrupted"));
        }
    }
}
