/*
 * Client for the lead capture web service. Each public call builds a URL under the given API base,
 * fetches JSON over HttpURLConnection, parses it into a typed response object and wraps the
 * outcome in an ApiResponse. getExhibitorProducts and validateUser send GET requests with query
 * parameters, while putAttendeeInterest posts form-encoded fields. All three follow one pattern:
 * network errors, non-200 statuses and parse failures never escape but become an unsuccessful
 * ApiResponse with a short message, and a server-side failure carries the server's errorMessage.
 * getFromServer and readStreamToString perform the HTTP exchange shared by all of them.
 */
package uk.co.zallalor.leadcapture.application;

import android.net.Uri;
import android.util.Log;

import androidx.core.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zallalor.leadcapture.classes.AttendeeInterest;
import uk.co.zallalor.leadcapture.classes.StringHelper;

public class LeadCaptureApi {

    private static final String TAG = LeadCaptureApi.class.getSimpleName();

    /**
     * Value the two-argument getExhibitorProducts sends as lastModified when the caller gives
     * none.
     */
    static final String MIN_TS = "2000-01-01 00:00:00";

    /**
     * response with result status and data with maybe error message or exhibition code and name
     *
     */
    public class ApiResponse<T> {
        /**
         * mComplete is true once a server reply has been parsed; mSuccess is true only if that
         * reply also reported success. So complete without success means the server refused the
         * request, and neither means a network, status or parse failure.
         */
        private boolean mSuccess;
        private boolean mComplete;
        private String mError;
        private final T mData;

        public String getError() {
            return mError;
        }

        public boolean getSuccess() {
            return mSuccess;
        }

        public boolean isComplete() {
            return mComplete;
        }

        public T getData() {
            return mData;
        }

        /**
         * Clearing mSuccess here lets a caller downgrade a fetched result, as ExhibitionFragment
         * does when saving the products fails; mComplete is left unchanged.
         */
        public void setError(String error) {
            mError = error;
            mSuccess = false;
        }

        /**
         * ApiResponse is a non-static inner class, so it can only be built through a
         * LeadCaptureApi instance. The API methods return it as a raw type, so callers must cast
         * getData to the response class of the call they made.
         */
        public ApiResponse(boolean success, boolean complete, T data, String error) {
            mSuccess = success;
            mComplete = complete;
            mError = error;
            mData = data;
        }

        /**
         * Used where a call returns no payload, as putAttendeeInterest does.
         */
        public ApiResponse(boolean success, boolean complete, String error) {
            mSuccess = success;
            mComplete = complete;
            mError = error;
            mData = null;
        }
    }

    /**
     * used by validateUser
     *
     */
    public static class ValidateUserResponse {
        private boolean mSuccess;
        private String mErrorMessage;
        private String mUserName;

        boolean getSuccess() {
            return mSuccess;
        }

        void setSuccess(boolean success) {
            mSuccess = success;
        }

        String getErrorMessage() {
            return mErrorMessage;
        }

        void setErrorMessage(String errorMessage) {
            mErrorMessage = errorMessage;
        }

        void setUserName(String userName) {
            mUserName = userName;
        }

        public String getUserName() {
            return mUserName;
        }

        /**
         * Reads success first; only when it is true is data.name required, otherwise errorMessage
         * is. A missing key or wrong type throws JSONException, which the calling method reports
         * as a parse failure.
         */
        private static ValidateUserResponse fromJson(JSONObject jsonObject) throws JSONException {
            ValidateUserResponse r = new ValidateUserResponse();
            r.setSuccess(jsonObject.getBoolean("success"));
            if (r.getSuccess()) {
                JSONObject data = jsonObject.getJSONObject("data");
                r.setUserName(data.getString("name"));
            } else {
                r.setErrorMessage(jsonObject.getString("errorMessage"));
            }

            return r;
        }
    }

    /**
     * used by getExhibitorProducts
     *
     */
    public static class ExhibitorProductsResponse {
        private boolean mSuccess;
        private String mErrorMessage;
        private String mExhibitionName;
        private String mLastModified;
        /**
         * Filled by fromJson in server order. The getter hands out this same list rather than a
         * copy, and products flagged deleted are kept rather than dropped.
         */
        private final List<ExhibitorProduct> mExhibitorProducts = new ArrayList<>();

        ExhibitorProductsResponse() {
        }

        String getLastModified() {
            return mLastModified;
        }

        void setLastModified(String lastModified) {
            mLastModified = lastModified;
        }

        void setExhibitionName(String exhibitionName) {
            mExhibitionName = exhibitionName;
        }

        void addExhibitorProduct(ExhibitorProduct product) {
            mExhibitorProducts.add(product);
        }

        boolean getSuccess() {
            return mSuccess;
        }

        void setSuccess(boolean success) {
            mSuccess = success;
        }

        String getErrorMessage() {
            return mErrorMessage;
        }

        void setErrorMessage(String errorMessage) {
            mErrorMessage = errorMessage;
        }

        public String getExhibitionName() {
            return mExhibitionName;
        }

        public List<ExhibitorProduct> getExhibitorProducts() {
            return mExhibitorProducts;
        }

        /**
         * Example: success true, with data holding exhibitionName, lastModified and a products
         * array of one item with id 4, a name, order 2 and deleted false, gives one
         * ExhibitorProduct(4, name, 2, false). Every product field is required, so one malformed
         * item fails the whole parse.
         */
        private static ExhibitorProductsResponse fromJson(JSONObject jsonObject) throws JSONException {
            ExhibitorProductsResponse r = new ExhibitorProductsResponse();
            r.setSuccess(jsonObject.getBoolean("success"));
            if (r.getSuccess()) {
                JSONObject data = jsonObject.getJSONObject("data");
                r.setExhibitionName(data.getString("exhibitionName"));
                r.setLastModified(data.getString("lastModified"));
                JSONArray products = data.getJSONArray("products");
                for (int i = 0; i < products.length(); i++) {
                    JSONObject item = products.getJSONObject(i);
                    ExhibitorProduct exhibitorProduct = new ExhibitorProduct(
                            item.getInt("id"),
                            item.getString("name"),
                            item.getInt("order"),
                            item.getBoolean("deleted"));
                    r.addExhibitorProduct(exhibitorProduct);
                }

            } else {
                r.setErrorMessage(jsonObject.getString("errorMessage"));
            }

            return r;
        }
    }

    /**
     * used by getExhibitorProducts
     *
     */
    public static class ExhibitorProduct {
        /**
         * Immutable once built. The constructor is package-private, so instances are made within
         * this package, here by ExhibitorProductsResponse.fromJson.
         */
        private final int mId;
        private final String mName;
        private final int mOrder;
        private final boolean mDeleted;

        ExhibitorProduct(int id, String name, int order, boolean deleted) {
            this.mId = id;
            this.mName = name;
            this.mOrder = order;
            this.mDeleted = deleted;
        }

        public int getId() {
            return mId;
        }

        public int getOrder() {
            return mOrder;
        }

        public String getName() {
            return mName;
        }

        public boolean getDeleted() {
            return mDeleted;
        }
    }

    /**
     * used by putAttendeeInterest
     */
    public static class PutAttendeeInterestResponse {
        private boolean mSuccess;
        private String mErrorMessage;

        public boolean getSuccess() {
            return mSuccess;
        }

        public void setSuccess(boolean success) {
            mSuccess = success;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            mErrorMessage = errorMessage;
        }

        private static PutAttendeeInterestResponse fromJson(JSONObject jsonObject)
                throws JSONException {
            PutAttendeeInterestResponse r = new PutAttendeeInterestResponse();
            r.setSuccess(jsonObject.getBoolean("success"));
            // errorMessage is read only when success is false.
            if (!r.getSuccess()) {
                r.setErrorMessage(jsonObject.getString("errorMessage"));
            }

            return r;
        }
    }

    ApiResponse putAttendeeInterest(String apiUrl, AttendeeInterest attendeeInterest) {
        String json = null;
        String errorMessage = "";
        boolean success = false;
        boolean complete = false;

        // appendPath adds a segment to the base, so a base with its own path keeps it, and
        // PutAttendeeInterest follows.
        String url = Uri.parse(apiUrl).buildUpon()
                .appendPath("PutAttendeeInterest")
                .build().toString();

        try {
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("ExhibitionCode", attendeeInterest.getExhibitionCode()));
            params.add(new Pair<>("AttendeeRef", attendeeInterest.getAttendeeId()));
            // Each product becomes its own Products field; for products 3 and 7 the body carries
            // Products=3&Products=7, repeating the key.
            List<Integer> products
                    = StringHelper.stringToIntegerArray(attendeeInterest.getProducts());
            for (Integer product : products) {
                params.add(new Pair<>("Products", product.toString()));
            }
            params.add(new Pair<>("Notes", attendeeInterest.getNotes()));
            params.add(new Pair<>("TakenBy", attendeeInterest.getTakenBy()));
            params.add(new Pair<>("TimeStamp", attendeeInterest.getTS()));

            // Passing a parameter list makes getFromServer send a POST with these fields as the
            // body.
            json = getFromServer(new URL(url), params);

        } catch (Exception e) {
            e.printStackTrace();
            // Every failure in the block, including URL building and product string conversion,
            // ends up under this one message.
            errorMessage = "network request failure";
        }

        // json is also null when the reply was not JSON. In that case no exception occurred, so
        // the message stays empty and complete stays false.
        if (json != null) {
            try {
                PutAttendeeInterestResponse putAttendeeInterestResponse
                        = PutAttendeeInterestResponse.fromJson(new JSONObject(json));
                complete = true;
                if (putAttendeeInterestResponse.getSuccess()) {
                    success = true;
                } else {
                    errorMessage = putAttendeeInterestResponse.getErrorMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = "failed to parse json";
            }
        }

        // No data is attached; the success flag and the message are all the caller gets.
        return new ApiResponse(success, complete, errorMessage);
    }

    public ApiResponse getExhibitorProducts(String apiUrl, String exhibitionCode) {
        // Public entry point that always sends MIN_TS as lastModified.
        return getExhibitorProducts(apiUrl, exhibitionCode, MIN_TS);
    }

    ApiResponse getExhibitorProducts(String apiUrl, String exhibitionCode, String timeStamp) {
        ExhibitorProductsResponse exhibitorProductsResponse = null;
        String json = null;
        String errorMessage = "";
        boolean success = false;
        boolean complete = false;

        final String paramExhibitionCode = "exhibitionCode";
        final String paramLastModified = "lastModified";

        String url;

        // Example:
        // base/GetExhibitionProducts?exhibitionCode=ABC&lastModified=2000-01-01%2000%3A00%3A00,
        // because the Uri builder encodes the query values.
        url = Uri.parse(apiUrl).buildUpon()
                .appendPath("GetExhibitionProducts")
                .appendQueryParameter(paramExhibitionCode, exhibitionCode)
                .appendQueryParameter(paramLastModified, timeStamp)
                .build().toString();

        try {
            json = getFromServer(new URL(url));
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = "network request failure";
        }

        if (json != null) {
            try {
                // If parsing throws, exhibitorProductsResponse stays null, so the returned data is
                // null exactly when complete is false; a server-side refusal still carries the
                // parsed object.
                exhibitorProductsResponse = ExhibitorProductsResponse.fromJson(new JSONObject(json));
                complete = true;
                if (exhibitorProductsResponse.getSuccess()) {
                    success = true;
                } else {
                    errorMessage = exhibitorProductsResponse.getErrorMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = "failed to parse json";
            }
        }

        return new ApiResponse(success, complete, exhibitorProductsResponse, errorMessage);
    }

    public ApiResponse validateUser(String apiUrl, String exhibitionCode, String userCode) {
        ValidateUserResponse validateUserResponse = null;
        String json = null;
        String errorMessage = "";
        boolean success = false;
        boolean complete = false;

        final String paramExhibitionCode = "exhibitionCode";
        final String paramUserRef = "userRef";

        String url;

        url = Uri.parse(apiUrl).buildUpon()
                .appendPath("ValidateLeadCaptureUser")
                .appendQueryParameter(paramExhibitionCode, exhibitionCode)
                .appendQueryParameter(paramUserRef, userCode)
                .build().toString();

        try {
            // The logged URL contains the exhibition and user codes.
            Log.i(TAG, "uri: " + url);
            json = getFromServer(new URL(url));
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = "network request failure";
        }

        if (json != null) {
            try {
                // Same flow as getExhibitorProducts; on success the data holds the user name from
                // the reply.
                validateUserResponse = ValidateUserResponse.fromJson(new JSONObject(json));
                complete = true;
                if (validateUserResponse.getSuccess()) {
                    success = true;
                } else {
                    errorMessage = validateUserResponse.getErrorMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = "failed to parse json";
            }
        }

        return new ApiResponse(success, complete, validateUserResponse, errorMessage);
    }


    private String getFromServer(URL url) throws Exception {
        // No parameters means a plain GET.
        return getFromServer(url, null);
    }

    private String getFromServer(URL url, List<Pair<String, String>> params)
            throws Exception {

        HttpURLConnection urlConnection;

        // open url connection
        urlConnection = (HttpURLConnection) url.openConnection();

        // A non-null list, even an empty one, turns the request into a POST.
        if (params != null) {
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
        } else {
            urlConnection.setRequestMethod("GET");
        }

        // set some connection properties
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setUseCaches(false);

        // maybe send some data
        if (params != null) {

            // write out posted data
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The body is written before the status is read. For a POST, getOutputStream has
            // already opened the connection, so the later connect call is ignored.
            writer.write(getPostDataString(params));
            writer.flush();
            writer.close();
            os.close();
        }

        // actually hit server
        urlConnection.connect();

        // throw error on non-200 response
        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            // Redirects are not followed, so a 3xx reply also lands here; any status other than
            // 200 becomes an exception, which the callers turn into the network failure message.
            urlConnection.disconnect();
            throw new Exception("API unavailable");
        }

        // ok so lets read back some json response
        if (urlConnection.getContentType().contains("application/json")) {
            // Content-Length only sizes the read buffer and is -1 when the header is absent.
            int length = urlConnection.getContentLength();
            InputStream in = urlConnection.getInputStream();
            return readStreamToString(in, length);
        }

        // not application json response content type
        urlConnection.disconnect();
        return null;

    }

    private String getPostDataString(List<Pair<String, String>> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // Example: (ExhibitionCode, A B) then (Products, 3) gives ExhibitionCode=A+B&Products=3,
        // since URLEncoder writes spaces as plus signs. A null value makes URLEncoder throw, which
        // putAttendeeInterest reports as a network failure.
        for (Pair<String, String> item : params) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(item.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(item.second, "UTF-8"));
        }

        return result.toString();
    }

    /**
     * read back an input stream from the url connection
     *
     * @param stream  inputstream
     * @param length  Content-Length
     * @return        server response, assumed json
     * @throws IOException
     */
    private String readStreamToString(InputStream stream, int length) throws IOException {

        try {
            BufferedReader streamReader;

            // No charset is given, so the platform default charset decodes the reply.
            streamReader = new BufferedReader(new InputStreamReader(stream));

            // Content-Length may be missing (-1) or zero
            int bufferSize = length > 0 ? length : 1024;

            // Content-Length counts bytes, so the buffer may be larger than the characters read.
            // It is only a starting capacity, and the loop reads until end of stream regardless.
            StringBuilder responseStrBuilder = new StringBuilder(bufferSize);

            char[] tmp = new char[bufferSize];

            while (true) {
                int readChars = streamReader.read(tmp);
                if (readChars == -1) {
                    break;
                }

                responseStrBuilder.append(tmp, 0, readChars);
            }

            return responseStrBuilder.toString();
        } finally {
            // Closes the stream even when reading fails.
            stream.close();
        }
    }

}
