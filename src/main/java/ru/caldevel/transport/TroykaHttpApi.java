/*
 * Performs the form-encoded POST calls of the server API and turns every outcome into a String:
 * the raw JSON body on success, or an "h:"-prefixed Russian message on failure. request picks the
 * base URL from preferences, and requestUrl builds the form from a method name plus name/value
 * pairs, maps HTTP statuses and the JSON errorCode/errorDesc to messages, and records the last
 * codes in two static fields. createHttpClient builds a client whose https scheme goes through
 * PinningTrustManager. Failures are reported in the returned text instead of being thrown.
 */
package ru.caldevel.transport;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

//Класс для работы с ТроЙкой, методы HTTP API
public final class TroykaHttpApi {

	/**
	 * Static and shared by all calls: cleared after each reply parsed as JSON, then set from
	 * errorCode and errorDesc when present; a request that fails before parsing leaves the
	 * previous values in place.
	 */
	public static String lastErrorCode = "";
	public static String lastErrorDesc = "";

    /**
     * Posts to the base URL, with params[0] appended as the method path. The base URL is the
     * SERVER_URL setting of BM_SETTINGS (see TransportHelper.loadSettings), else the fixed one.
     */
    public static String request(HttpClient httpClient, String... params) {
        // Needs TransportHelper.context to be set before the first call; the built-in URL applies
        // only when the preference is absent.
        String baseUrl = TransportHelper.context.getSharedPreferences("BM_SETTINGS", Context.MODE_PRIVATE)
                .getString("SERVER_URL", "https://mobile.bank.example/app/3/troyka/");
        return TroykaHttpApi.requestUrl(httpClient, baseUrl, params);
    }

	public static String requestUrl(HttpClient httpClient, String httpUrl, String... params) {

        String resultValue = "";

        try {
            String endUrl = "";

            HttpPost httpPost;

            // params[0] is the method name, followed by name/value pairs
            if (params.length > 0) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Pairs follow the method name, so the count is (length - 1) / 2: for
                // {"getPaymentResult.do", "sessionId", s, "mdOrder", m, "isMobile", "true"} that
                // is 6 / 2 = 3 pairs; a trailing odd name is dropped, and a pair with a null name
                // or value is left out of the form.
                for (int i = 0; i < ((params.length - 1) / 2); i++) {
                    if (params[i * 2 + 1] != null && params[i * 2 + 2] != null)
                        nameValuePairs.add(new BasicNameValuePair(params[i * 2 + 1], params[i * 2 + 2]));
                }
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                // The method name is appended directly, so the base URL needs its own trailing
                // slash.
                httpPost = new HttpPost(httpUrl + params[0]);
                httpPost.addHeader("Accept-Encoding", "gzip, deflate");
                httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                httpPost.setEntity(formEntity);
            } else {
                // With no params the base URL itself is posted with no body.
                httpPost = new HttpPost(httpUrl);
                httpPost.addHeader("Accept-Encoding", "gzip, deflate");
                httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
            }

            if (params.length > 0 && params[0] != null)
                endUrl += params[0];

            boolean first = true;
            for (int i = 0; i < ((params.length - 1) / 2); i++) {
                if (first) {
                    endUrl += "?";
                    first = false;
                } else
                    endUrl += "&";
                if (params[i * 2 + 1] != null && params[i * 2 + 2] != null)
                    endUrl += params[i * 2 + 1] + "=" + URLEncoder.encode(params[i * 2 + 2], "UTF-8");
            }

            HttpResponse response = httpClient.execute(httpPost);
            int responseCode = response.getStatusLine().getStatusCode();
            // the unread body of an error status would keep the client's only connection taken
            if (responseCode != 200)
                EntityUtils.consumeQuietly(response.getEntity());

            // Only 200 goes on to read the body; each listed status has its own message and any
            // other code is reported with its number.
            switch (responseCode) {
                case 200:
                    break;
                case 400:
                    return "h:bm:Запрос содержит некорректные данные";
                case 401:
                    return "h:bm:Идентификатор сессии некорректен или сессия истекла";
                case 403:
                    return "h:bm:Отказ в доступе";
                case 404:
                    return "h:bm:Запрашиваемый ресурс не найден";
                case 405:
                    return "h:bm:Неподдерживаемый HTTP метод";
                case 500:
                    return "h:bm:На сервере произошла ошибка";
                case 502:
                    return "h:bm:Сервер недоступен или обновляется.";
                case 503:
                    return "h:bm:Сервер перегружен запросами.\nПовторите запрос позже.";
                default:
                    return "h:bm:Запрос не выполнен. HTTP статус: " + responseCode;
            }

            InputStream in = response.getEntity().getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // The stream is unzipped only when the server declares gzip; otherwise it is read as
            // is.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
                in = new GZIPInputStream(in);

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips line breaks, so a multi-line body is joined into one line before
            // JSON parsing.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            response.getEntity().consumeContent();
            resultValue = sb.toString();
            // A body that is not a JSON object throws JSONException and yields the JSON-format
            // error message.
            JSONObject json = new JSONObject(resultValue);
            TroykaHttpApi.lastErrorCode = "";
            TroykaHttpApi.lastErrorDesc = "";
            // For any method call a reply without errorCode counts as failed; only a bare post to
            // the base URL returns such a body unchanged.
            if (json.isNull("errorCode")) {
                if (params.length > 0)
                    resultValue = "h:Ошибка получения кода возврата";
            } else {
                TroykaHttpApi.lastErrorCode = json.getString("errorCode");
                TroykaHttpApi.lastErrorDesc = json.optString("errorDesc");
                // errorCode "0" means success, and resultValue keeps the raw JSON for the caller
                // to parse.
                if (!json.getString("errorCode").equals("0")) {
                    String[] errors = BM_App.getAppContext().getResources().getStringArray(R.array.kody_otvetov);

                    // An errorCode that is not an integer stays 1 and so maps to errors[1].
                    int error = 1;
                    try {
                        error = Integer.parseInt(json.getString("errorCode"));
                    } catch (Exception ex) {
                    }

                    // Session expiry is broadcast locally on the SESSION_TIMER action, and the
                    // message lookup below still runs afterwards.
                    if (error == 2) {
                        Intent intent = new Intent("ru.bm.transport.SESSION_TIMER");
                        intent.putExtra("param", "SESSION_EXPIRED");
                        LocalBroadcastManager.getInstance(BM_App.getAppContext()).sendBroadcast(intent);
                    }

                    // Code 24 carries a numeric sub-code in errorDesc; a missing errorDesc skips
                    // this block, and an unparseable one stays 1000, matches no list and gets the
                    // support message.
                    if (error == 24 && !json.isNull("errorDesc")) {
                        int subError = 1000;
                        try {
                            subError = Integer.parseInt(json.getString("errorDesc"));
                        } catch (Exception ex2) {
                        }
                        // For sub-codes 5 and 6 the server's own errorMessage wins when non-empty;
                        // otherwise both fall through to the support message.
                        if (subError == 5 || subError == 6) {
                            String errorMessage = "";
                            try {
                                errorMessage = json.optString("errorMessage");
                            } catch (Exception ex) {
                            }
                            if (!errorMessage.contentEquals("")) {
                                return "h:" + errorMessage;
                            }
                        }
                        if (subError == 65 || subError == 998)
                            return "h:Превышено допустимое количество операций.";
                        if (subError == 61 || subError == 121)
                            return "h:Превышена допустимая сумма операции.";
                        if (subError == 51 || subError == 116)
                            return "h:Недостаточно средств.";
                        if (subError == 1 || subError == 2 || subError == 31 || subError == 35 || subError == 37
                                || subError == 42 || subError == 44 || subError == 52 || subError == 53
                                || subError == 60 || subError == 66 || subError == 82 || subError == 91
                                || subError == 120)
                            return "h:Отказ банка-эмитента в проведении операции.";
                        // Sub-codes 1 and 2 were matched by the issuer-refusal list above, so only
                        // 0 reaches this return, which echoes the errorDesc text.
                        if (subError < 3 && subError >= 0)
                            return "h:" + json.getString("errorDesc");
                        return "h:Произошла ошибка, свяжитесь со службой поддержки банка по телефонам 8-(800) 000-00-00 или +7 (000) 000-00-00";
                    }

                    if (error == 106) {
                        return "h:Неверный код подтверждения. Ошибка 106";
                    }

                    if (error == 107) {
                        return "h:Неверный код подтверждения. Повторите заново регистрацию профиля.";
                    }

                    // Other codes index the kody_otvetov string array directly; a code past its
                    // end leaves a generic message with the number in resultValue, returned at the
                    // end.
                    if (error < errors.length) {
                        return "h:" + errors[error];
                    } else
                        resultValue = "h:Запрос не выполнен (errorCode: " + Integer.toString(error) + ")";
                }
            }
        } catch (JSONException e) {
            return "h:Ошибка преобразования формата JSON";
        } catch (MalformedURLException e) {
            return "h:Произошла ошибка соединения (MalformedURLException).";
        } catch (IOException e) {
            // SSLException and its subclasses, which include TLS handshake failures, get the
            // certificate message.
            if (e instanceof SSLException) {
                return "h:Произошла ошибка соединения (SSL-сертификат). Повторите попытку.";
            } else if (e instanceof SSLPeerUnverifiedException) {
                return "h:Произошла ошибка соединения (SSL-сертификат).";
            } else {
                return "h:Произошла ошибка соединения. Повторите попытку.";
            }

        } catch (Throwable e) {
            // Any other failure, runtime exceptions included, becomes an error string, so callers
            // never receive an exception from this method.
            return "h:Произошла ошибка соединения. " + e.getMessage();
        }
        // Reached only after status 200: the raw JSON for errorCode 0, or a message set above.
        return resultValue;
    }

    /**
     * Returns null if any step fails, so callers must handle a missing client.
     */
    public static HttpClient createHttpClient() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default CA store.
            tmf.init((KeyStore) null);

            // At this point, you should have a trustManager to cast.
            X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            // Default validation still runs inside PinningTrustManager before the pin is compared.
            TrustManager trustManager = new PinningTrustManager(defaultTrustManager);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { trustManager }, null);

            SSLSocketFactory sf = new TlsSocketFactory(sslContext);
            // Browser-compatible matching lets a wildcard certificate cover subdomains at any
            // depth.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            DefaultHttpClient tmpHttpClient = new DefaultHttpClient();
            ClientConnectionManager mgr = tmpHttpClient.getConnectionManager();
            SchemeRegistry schemeRegistry = mgr.getSchemeRegistry();

            // Registering https on 443 replaces the temporary client's default TLS factory; the
            // returned client reuses that manager and its params, so every https request it makes
            // goes through the pinned factory.
            schemeRegistry.register(new Scheme("https", sf, 443));
            return new DefaultHttpClient(mgr, tmpHttpClient.getParams());
        } catch (Exception ex) {
            return null;
        }
    }
}
