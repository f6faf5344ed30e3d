package it.smart21.android.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import it.smart21.android.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP helper of the DAOs, on Apache HttpClient. Every call blocks, so it runs off the UI thread.
 * When a basicAuth token is given the request carries "Authorization: Basic <basicAuth>". The
 * returned response always has an entity, already read into memory, so the connection is free
 * whether or not the caller reads the body.
 */
public class NetUtil {

    private final static String TAG = NetUtil.class.getName();

    private static final int TIMEOUT_MILLIS = 30000;
    private static final String CRLF = "\r\n";

    /**
     * HTTP GET of the url as given (it already carries its query string).
     */
    public static HttpResponse getData(String url, String basicAuth, Context context) throws IOException {
        Log.d(TAG, "getData: " + url);
        HttpGet httpGet = new HttpGet(url);
        return execute(httpGet, basicAuth);
    }

    /**
     * HTTP POST of the pairs as an application/x-www-form-urlencoded UTF-8 body. A null value is
     * sent as an empty one.
     */
    public static HttpResponse postData(String url, List<NameValuePair> nameValuePairs, String basicAuth,
                                        Context context) throws IOException {
        Log.d(TAG, "postData: " + url);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (nameValuePairs != null) {
            for (NameValuePair pair : nameValuePairs) {
                pairs.add(new BasicNameValuePair(pair.getName(), pair.getValue() != null ? pair.getValue() : ""));
            }
        }
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        return execute(httpPost, basicAuth);
    }

    /**
     * Multipart POST of a new content: its text fields and, when it has one, its image ("image"
     * part). The image is the file saved under the content's imageUUID, else the Uri in its
     * imageURL.
     */
    public static HttpResponse postDataWithImage(Content content, String url, String basicAuth,
                                                 Context context) throws IOException {
        Log.d(TAG, "postDataWithImage: " + url);
        MultipartBody body = new MultipartBody();

        String category = content.getCategoryObject() != null ? content.getCategoryObject().getId() : content.getCategory();
        String shop = content.getShopObject() != null ? content.getShopObject().getId() : content.getShop();
        String lat = content.getShopLat();
        String lon = content.getShopLon();
        if ((lat == null || lat.length() == 0) && content.getShopObject() != null) {
            lat = content.getShopObject().getLat();
            lon = content.getShopObject().getLon();
        }

        body.addText("title", content.getTitle());
        body.addText("description", content.getDescription());
        body.addText("category", category);
        body.addText("shop", shop);
        body.addText("properties", content.getPropertiesJson());
        body.addText("startPrice", content.getStartPrice());
        body.addText("price", content.getEndPrice());
        body.addText("startDate", content.getStartDate());
        body.addText("endDate", content.getEndDate());
        body.addText("lat", lat);
        body.addText("lon", lon);

        if (content.getImageUUID() != null && content.getImageUUID().length() > 0) {
            byte[] image = readImageFile(content.getImageUUID(), context);
            body.addFile("image", content.getImageUUID() + ".jpg", "image/jpeg", image);
        } else if (content.getImageURL() != null && content.getImageURL().length() > 0) {
            Uri imageUri = Uri.parse(content.getImageURL());
            body.addFile("image", "image.jpg", getMimeType(imageUri, context), readUri(imageUri, context));
        }

        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(body.build());
        return execute(httpPost, basicAuth);
    }

    /**
     * Multipart POST of a sign up: the text fields and, when photo is not null, the picture it
     * points to ("photo" part). A null tokenFb is left out.
     */
    public static HttpResponse signUpWithPhoto(String url, String fullname, String username, String email,
                                               String password, Uri photo, String tokenFb,
                                               Context context) throws IOException {
        Log.d(TAG, "signUpWithPhoto: " + url);
        MultipartBody body = new MultipartBody();
        body.addText("fullName", fullname);
        body.addText("username", username);
        body.addText("email", email);
        body.addText("password", password);
        body.addText("facebookToken", tokenFb);
        if (photo != null) {
            body.addFile("photo", "photo.jpg", getMimeType(photo, context), readUri(photo, context));
        }

        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(body.build());
        return execute(httpPost, null);
    }

    /**
     * Multipart POST of the new picture of the user ("photo" part), read from imageUri.
     */
    public static HttpResponse userUploadPhoto(String url, Uri imageUri, String basicAuth,
                                               Context context) throws IOException {
        Log.d(TAG, "userUploadPhoto: " + url);
        MultipartBody body = new MultipartBody();
        // A null image (the user deleted the photo) is sent with no photo part.
        if (imageUri != null) {
            body.addFile("photo", "photo.jpg", getMimeType(imageUri, context), readUri(imageUri, context));
        }

        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(body.build());
        return execute(httpPost, basicAuth);
    }

    /**
     * Reads the whole stream as text in the given charset and closes it.
     */
    public static String convertInputStreamToString(InputStream is, String charset) throws IOException {
        try {
            return new String(readAll(is), charset);
        } finally {
            is.close();
        }
    }

    /**
     * A new DefaultHttpClient for each request, shut down once the body is read. (HttpClientBuilder
     * is not used: its SSL socket factory clashes with the org.apache.http.conn.ssl classes the
     * Android platform still carries.)
     */
    private static HttpResponse execute(HttpRequestBase request, String basicAuth) throws IOException {
        if (basicAuth != null && basicAuth.length() > 0) {
            request.setHeader("Authorization", "Basic " + basicAuth);
        }
        request.setConfig(RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MILLIS)
                .setSocketTimeout(TIMEOUT_MILLIS)
                .build());
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                response.setEntity(new BufferedHttpEntity(entity));
            } else {
                response.setEntity(new ByteArrayEntity(new byte[0]));
            }
            Log.d(TAG, "status: " + response.getStatusLine());
            return response;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * The JPEG that StorageUtils.saveBitmapToFile wrote through an ObjectOutputStream.
     */
    private static byte[] readImageFile(String imageUUID, Context context) throws IOException {
        InputStream in = context.openFileInput(imageUUID);
        try {
            return readAll(new ObjectInputStream(in));
        } finally {
            in.close();
        }
    }

    private static byte[] readUri(Uri uri, Context context) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        if (is == null) {
            throw new IOException("cannot open " + uri);
        }
        try {
            return readAll(is);
        } finally {
            is.close();
        }
    }

    private static String getMimeType(Uri uri, Context context) {
        String type = null;
        try {
            type = context.getContentResolver().getType(uri);
        } catch (Exception e) {
            Log.d(TAG, "no type for " + uri);
        }
        return type != null ? type : "image/jpeg";
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = is.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }

    /**
     * A multipart/form-data body built in memory. Null text values are left out.
     */
    private static class MultipartBody {
        private final String boundary = "----NetUtilBoundary" + System.currentTimeMillis();
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void addText(String name, String value) throws IOException {
            if (value == null) {
                return;
            }
            write("--" + boundary + CRLF);
            write("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
            write("Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF);
            write(value);
            write(CRLF);
        }

        void addFile(String name, String fileName, String mimeType, byte[] data) throws IOException {
            write("--" + boundary + CRLF);
            write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF);
            write("Content-Type: " + mimeType + CRLF + CRLF);
            out.write(data);
            write(CRLF);
        }

        HttpEntity build() throws IOException {
            write("--" + boundary + "--" + CRLF);
            ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
            entity.setContentType("multipart/form-data; boundary=" + boundary);
            return entity;
        }

        private void write(String text) throws IOException {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
