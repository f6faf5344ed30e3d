/*
 * Runs user-related REST calls on AsyncTask background threads and hands each outcome back on the
 * UI thread. Each public method builds one Task subclass, stores it in runningTask and executes it
 * with its arguments packed as Object varargs, which doInBackground casts back by position. The
 * five lookup tasks GET a service URL, parse the JSON body into User objects and pass the list
 * plus an error text to the shared delegate. The photo upload and full-name change send data with
 * the given user's basic-auth credentials and report only through a sound, a flag or a toast.
 * setDelegate must be called before any lookup task completes.
 */
package it.smart21.android.model;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.parser.UserParser;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDAO {

    private static final String TAG = "UserDAO";

    /**
     * Used to resolve service URLs, build localized error texts, play the sound and show toasts,
     * so it must outlive every task started here.
     */
    private Context context = null;

    /**
     * Receives the result of the five lookup tasks in their onPostExecute; the upload and rename
     * tasks never touch it.
     */
    private UserLoaderDelegate delegate;

    /**
     * Holds only the task started last: each public method overwrites it, so cancelOperation
     * reaches that one task while earlier ones keep running to completion.
     */
    private Task runningTask;

    public UserDAO(Context context) {
        this.context = context;
    }

    /**
     * A cancelled AsyncTask does not run onPostExecute, so after this call the delegate gets no
     * usersLoaded for the cancelled task, not even an error; with nothing started yet it does
     * nothing.
     */
    public void cancelOperation(){

        if (runningTask != null ) {

            String nameTask = runningTask.getClass().getSimpleName();

            Log.d(TAG, "cancelOperation: " + nameTask);

            // Passing true lets the background thread be interrupted while it is blocked, not just
            // flagged.
            runningTask.cancel(true);
        }

    }



    // public methods

    public void searchByUsername(String username) {
        // The username is passed as params[0]; its task sends no credentials and reports through
        // the delegate.
        Log.d(TAG, "searchByUsername");

        runningTask = new UserDAO.UserSearchByUsernameTask();
        runningTask.execute(username);

    }



    /**
     * Takes no arguments because the task reads the credentials of the stored logged-in user
     * itself.
     */
    public void getUserLogged(){

        Log.d(TAG, "getUserLogged");

        runningTask = new UserDAO.UserGetUserLoggedTask();
        runningTask.execute();

    }

    /**
     * Argument order here must match the casts in UserSearchByTextTask: text, page, pageSize,
     * location; the ints travel autoboxed as Integer and are unboxed there.
     */
    public void searchByText(String text, int page, int pageSize, Location currentLocation){

        Log.d(TAG, "searchByText");

        runningTask = new UserDAO.UserSearchByTextTask();
        runningTask.execute(text, page, pageSize, currentLocation);

    }

    /**
     * A 401 from the service reaches the delegate as an empty list with no error, unlike the other
     * lookups.
     */
    public void findFacebookUser(String tokenFb){

        Log.d(TAG, "findFacebookUser");

        runningTask = new UserDAO.FindFacebookUserTask();
        runningTask.execute(tokenFb);

    }

    /**
     * The product id becomes a path segment of the likes service URL; the delegate receives the
     * users found.
     */
    public void searchProductLikes(String productId){

        Log.d(TAG, "searchProductLikes");

        runningTask = new UserDAO.UsersProductLikesTask();
        runningTask.execute(productId);
    }


    /**
     * The photo upload and the name change report to no delegate. They end with a sound and the
     * tab-menu update flag on success, or a toast with the error message on failure.
     */
    public void uploadPhoto(Uri photo, User userAsking){

        Log.d(TAG, "==>> uploadPhoto");

        // userAsking may be null, in which case the upload is sent without basic-auth credentials.
        runningTask = new UserDAO.UserUploadPhotoTask();
        runningTask.execute(photo, userAsking);

    }


    /**
     * Same flow and completion signal as uploadPhoto, but the new name is posted as the single
     * form field fullName.
     */
    public void changeFullName(String fullname, User userAsking){

        Log.d(TAG, "==>> uploadPhoto");

        runningTask = new UserDAO.UserChangeFullNameTask();
        runningTask.execute(fullname, userAsking);

    }


    // private methods

    private String getServiceErrorMessage(int statusCode){

        // Maps an HTTP status to a localized text: 404 gives the not-found text, 401 the
        // authentication text, and 500 or any other code, such as 403, falls to the generic text.
        String error_message;

        switch (statusCode) {

            case HttpStatus.SC_NOT_FOUND:
                error_message = context.getResources().getString(R.string.message_resources_not_found_exception);
                break;

            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                error_message = context.getResources().getString(R.string.message_generic_exception);
                break;

            case HttpStatus.SC_UNAUTHORIZED:
                error_message = context.getResources().getString(R.string.message_authentication_exception);
                break;

            default:
                error_message = context.getResources().getString(R.string.message_generic_exception);
                break;

        }
        return error_message;
    }


    /**
     * The body must be one JSON object; a JSON array or non-JSON text throws JSONException here,
     * which the calling task's catch turns into error_message while its list stays empty.
     */
    private List<User> jsonToUsers(String jstr) throws JSONException {

        UserParser usersParser = new UserParser();

        return usersParser.parse(new JSONObject(jstr));

    }


    // interface UserLoaderDelegate

    public Object getDelegate() {
        return delegate;
    }

    /**
     * The cast fails with ClassCastException right here if the object is not a UserLoaderDelegate;
     * null is accepted and stored.
     */
    public void setDelegate(Object delegate) {
        this.delegate = (UserLoaderDelegate) delegate;
    }

    // private classes


    private abstract class Task extends AsyncTask<Object, Void, List<User>> { }


    /**
     * Delegate contract shared by the lookup tasks: a non-200 status gives a null list with a
     * message, an exception gives an empty list with a message, and success gives the parsed list
     * with a null message.
     */
    private class UserSearchByUsernameTask extends Task {

        /**
         * Written on the background thread and read in onPostExecute on the UI thread after
         * doInBackground returns.
         */
        private String error_message = null;


        @Override
        protected List<User> doInBackground(Object... params) {

            Log.d(TAG, "UserSearchByUsernameTask: doInBackground - START");

            // The cast sits outside the try, so a wrong argument type makes the task fail rather
            // than being reported through error_message.
            String username = (String) params[0];


            // The same charset is used to URL-encode the request and to decode the response body.
            String charset = "UTF-8";

            List<User> users = new ArrayList<User>();

            try {

                String serviceUrl = ServiceUtil.serviceUrl("service_people", context);

                // URLEncoder uses form encoding, so "mario rossi" becomes "mario+rossi" in the
                // path segment.
                String usernameEncoded = URLEncoder.encode(username, charset);

                String url = serviceUrl + "/" + usernameEncoded;

                Log.d(TAG, "UserSearchByUsernameTask  -  url: " + url);

                // A null credential sends the GET without authentication.
                String basicAuth = null;

                HttpResponse response = NetUtil.getData(url, basicAuth, context);

                int statusCode = response.getStatusLine().getStatusCode();

                // Returning null rather than the empty list lets the delegate tell a service error
                // apart from a search with no matches.
                if (statusCode != HttpStatus.SC_OK) {
                    error_message = getServiceErrorMessage(statusCode);
                    return null;
                }

                HttpEntity httpEntity = response.getEntity();

                InputStream is = httpEntity.getContent();

                String data = NetUtil.convertInputStreamToString(is, charset);

                users = jsonToUsers(data);

            }catch (Exception e) {
                e.printStackTrace();

                error_message = FUtils.getErrorMessage(e, context);

            }

            Log.d(TAG, "UserSearchByUsernameTask: doInBackground - END");

            return users;
        }


        @Override
        protected void onPostExecute(List<User> users) {

            Log.d(TAG, "UserSearchByUsernameTask: onPostExecute - START");

            // Runs on the UI thread, so the delegate may update views directly.
            delegate.usersLoaded(users, error_message);

            Log.d(TAG, "UserSearchByUsernameTask: onPostExecute - END");
        }
    }
    // END - UserSearchByUsernameTask


    private class UserGetUserLoggedTask extends Task {

        private String error_message = null;

        @Override
        protected List<User> doInBackground(Object... params) {

            Log.d(TAG, "UserGetUserLoggedTask: doInBackground");

            String charset = "UTF-8";

            List<User> users = new ArrayList<User>();

            try {

                String serviceUrl = ServiceUtil.serviceUrl("service_people_me", context);

                Log.d(TAG, "UserGetUserLoggedTask  -  url: " + serviceUrl);

                // Any failure while getting the stored user's credentials lands in the catch below
                // and is reported as error_message.
                String basicAuth =  FUtils.getUserLogged(context).getBasicAuth();

                HttpResponse response = NetUtil.getData(serviceUrl, basicAuth, context);

                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != HttpStatus.SC_OK) {
                    error_message = getServiceErrorMessage(statusCode);
                    return null;
                }

                HttpEntity httpEntity = response.getEntity();

                InputStream is = httpEntity.getContent();

                String data = NetUtil.convertInputStreamToString(is, charset);

                users = jsonToUsers(data);


            }catch (Exception e) {
                e.printStackTrace();

                error_message = FUtils.getErrorMessage(e, context);
            }

            return users;
        }


        @Override
        protected void onPostExecute(List<User> users) {

            Log.d(TAG, "UserGetUserLoggedTask: onPostExecute");

            delegate.usersLoaded(users, error_message);
        }
    }
    // END - UserGetUserLoggedTask


    private class UserSearchByTextTask extends Task {

        private String error_message = null;


        @Override
        protected List<User> doInBackground(Object... params) {

            Log.d(TAG, "UserSearchByTextTask: doInBackground - START");

            // These casts and unboxings sit outside the try, so a wrong type, a null page or a
            // swapped order is not turned into error_message.
            String text = (String) params[0];

            int page = (Integer) params[1];

            int pageSize = (Integer) params[2];

            Location currentLocation = (Location) params[3];

            String charset = "UTF-8";

            List<User> users = new ArrayList<User>();

            try {

                String serviceUrl = ServiceUtil.serviceUrl("service_search_users", context);

                String searchTextEncoded = URLEncoder.encode(text, charset);

                String queryTextEncoded = String.format("q=%s", searchTextEncoded);

                // With page 2 and pageSize 20 this yields "page=2&pageSize=20".
                String queryPage = String.format("page=%s&pageSize=%s", String.valueOf(page), String.valueOf(pageSize));

                // Only the text is URL-encoded; the coordinates are written with Double.toString,
                // for example "lat=45.07&lon=7.68". A null location throws inside the try and is
                // reported as error_message.
                String queryLocation = String.format("lat=%s&lon=%s", currentLocation.getLatitude(), currentLocation.getLongitude());

                // Gives, for example, serviceUrl +
                // "?q=pizza&page=2&pageSize=20&lat=45.07&lon=7.68".
                String url = serviceUrl + "?" + queryTextEncoded + "&" + queryPage + "&" + queryLocation;

                Log.d(TAG, "UserSearchByTextTask  -  url: " + url);

                HttpResponse response = NetUtil.getData(url, null, context);

                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != HttpStatus.SC_OK) {
                    error_message = getServiceErrorMessage(statusCode);
                    return null;
                }

                HttpEntity httpEntity = response.getEntity();

                InputStream is = httpEntity.getContent();

                String data = NetUtil.convertInputStreamToString(is, charset);

                users = jsonToUsers(data);


            }catch (Exception e) {
                e.printStackTrace();

                error_message = FUtils.getErrorMessage(e, context);

            }

            Log.d(TAG, "UserSearchByTextTask: doInBackground - END");

            return users;
        }


        @Override
        protected void onPostExecute(List<User> users) {

            Log.d(TAG, "UserSearchByTextTask: onPostExecute - START");

            delegate.usersLoaded(users, error_message);

            Log.d(TAG, "UserSearchByTextTask: onPostExecute - END");
        }
    }
    // END - UserSearchByTextTask


    private class FindFacebookUserTask extends Task {

        private String error_message = null;


        @Override
        protected List<User> doInBackground(Object... params) {

            Log.d(TAG, "FindFacebookUserTask: doInBackground - START");

            String tokenFb = (String) params[0];

            String charset = "UTF-8";

            List<User> users = new ArrayList<User>();

            try {

                String serviceUrl = ServiceUtil.serviceUrl("service_connections_find", context);

                // The provider is fixed; only the access token varies between calls.
                String queryProvider = "providerId=facebook";

                String searchTokenEncoded = URLEncoder.encode(tokenFb, charset);

                String queryTokenEncoded = String.format("accessToken=%s", searchTokenEncoded);

                String url = serviceUrl + "?" + queryProvider + "&" + queryTokenEncoded;

                // Logs the URL without the accessToken parameter.
                Log.d(TAG, "FindFacebookUserTask  -  url: " + serviceUrl + "?" + queryProvider);

                HttpResponse response = NetUtil.getData(url, null, context);

                int statusCode = response.getStatusLine().getStatusCode();

                // This check must come before the generic non-200 branch, which would otherwise
                // turn 401 into the authentication error; here the caller gets an empty list and a
                // null error instead.
                if ( statusCode == HttpStatus.SC_UNAUTHORIZED ){

                    // gestione caso in cui l'utenza facebook attiva non è registrata
                    return users;
                }

                if (statusCode != HttpStatus.SC_OK) {
                    error_message = getServiceErrorMessage(statusCode);
                    return null;
                }

                HttpEntity httpEntity = response.getEntity();

                InputStream is = httpEntity.getContent();

                String data = NetUtil.convertInputStreamToString(is, charset);

                users = jsonToUsers(data);


            }catch (Exception e) {
                e.printStackTrace();

                error_message = FUtils.getErrorMessage(e, context);

            }

            Log.d(TAG, "FindFacebookUserTask: doInBackground - END");

            return users;
        }


        @Override
        protected void onPostExecute(List<User> users) {

            Log.d(TAG, "FindFacebookUserTask: onPostExecute - START");

            delegate.usersLoaded(users, error_message);

            Log.d(TAG, "FindFacebookUserTask: onPostExecute - END");
        }
    }
    // END - FindFacebookUserTask


    private class UsersProductLikesTask extends Task {

        private String error_message = null;


        @Override
        protected List<User> doInBackground(Object... params) {

            Log.d(TAG, "UsersProductLikesTask: doInBackground - START");

            String productId = (String) params[0];


            String charset = "UTF-8";

            List<User> users = new ArrayList<User>();

            try {

                String serviceUrl = ServiceUtil.serviceUrl("service_likes", context);

                // A null id throws inside the try, so the delegate gets an empty list and the
                // error text instead of a request.
                String queryProductEncoded = URLEncoder.encode(productId, charset);

                String url = serviceUrl + "/" + queryProductEncoded;

                Log.d(TAG, "UsersProductLikesTask  -  url: " + url);

                HttpResponse response = NetUtil.getData(url, null, context);

                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != HttpStatus.SC_OK) {
                    error_message = getServiceErrorMessage(statusCode);
                    return null;
                }

                HttpEntity httpEntity = response.getEntity();

                InputStream is = httpEntity.getContent();

                String data = NetUtil.convertInputStreamToString(is, charset);

                users = jsonToUsers(data);


            }catch (Exception e) {
                e.printStackTrace();

                error_message = FUtils.getErrorMessage(e, context);

            }

            Log.d(TAG, "UsersProductLikesTask: doInBackground - END");

            return users;
        }


        @Override
        protected void onPostExecute(List<User> users) {

            Log.d(TAG, "UsersProductLikesTask: onPostExecute - START");

            delegate.usersLoaded(users, error_message);

            Log.d(TAG, "UsersProductLikesTask: onPostExecute - END");
        }
    }
    // END - UsersProductLikesTask




    private class UserUploadPhotoTask extends Task {

        private String error_message = null;


        @Override
        protected List<User> doInBackground(Object... params) {

            Log.d(TAG, "UserUploadPhotoTask: doInBackground - START");

            Uri imageUri = (Uri) params[0];

            User userAsking = (User) params[1];

            String charset = "UTF-8";

            List<User> users = new ArrayList<User>();

            try {

                String serviceUrl = ServiceUtil.serviceUrl("service_user_change_image", context);

                Log.d(TAG, "UserUploadPhotoTask - serviceUrl: " + serviceUrl);

                String basicAuth = null;

                // Without a user the request goes out unauthenticated and the service decides the
                // outcome.
                if (userAsking != null ) {
                    basicAuth = userAsking.getBasicAuth();
                }

                Log.d(TAG, "UserUploadPhotoTask  -  basicAuth: " + (basicAuth != null ? "present" : "none"));



                HttpResponse response = NetUtil.userUploadPhoto(serviceUrl, imageUri, basicAuth, context);

                int statusCode = response.getStatusLine().getStatusCode();

                // Unlike the lookups this does not return early: the body is still read and
                // logged, and error_message alone marks the failure.
                if (statusCode != HttpStatus.SC_OK) {
                    error_message = getServiceErrorMessage(statusCode);
                }

                HttpEntity httpEntity = response.getEntity();

                InputStream is = httpEntity.getContent();

                // The response body is only logged, never parsed, so the task's list result is
                // always the empty list created above.
                String data = NetUtil.convertInputStreamToString(is, charset);

                Log.d(TAG, "data = " + data);


            }catch (Exception e) {
                e.printStackTrace();

                // Every exception here maps to the same generic registration text rather than
                // FUtils.getErrorMessage.
                error_message =  context.getResources().getString(R.string.message_user_registration_generic_error);

            }

            Log.d(TAG, "UserUploadPhotoTask: doInBackground - END");

            return users;
        }


        @Override
        protected void onPostExecute(List<User> users) {

            Log.d(TAG, "UserUploadPhotoTask: onPostExecute");


            // Success is signalled by a sound and the updated-tab flag. A failure shows
            // error_message instead.
            if (error_message != null) {
                Log.e(TAG, "UserUploadPhotoTask: " + error_message);
                // Shown with the DAO's context, so the toast appears even though no delegate is
                // notified.
                Toast.makeText(context, error_message, Toast.LENGTH_LONG).show();
                return;
            }

            FUtils.playSoundNotification(context);

            FUtils.setTabMenuApplicationUpdated(true, context);
        }
    }
    // END - UserUploadPhotoTask



    private class UserChangeFullNameTask extends Task {

        private String error_message = null;


        @Override
        protected List<User> doInBackground(Object... params) {

            Log.d(TAG, "UserChangeFullNameTask: doInBackground - START");

            String fullName = (String) params[0];

            User userAsking = (User) params[1];


            String charset = "UTF-8";

            List<User> users = new ArrayList<User>();

            try {

                String serviceUrl = ServiceUtil.serviceUrl("service_user_fullname", context);

                Log.d(TAG, "UserChangeFullNameTask - serviceUrl: " + serviceUrl);

                String basicAuth = null;

                if (userAsking != null ) {
                    basicAuth = userAsking.getBasicAuth();
                }

                Log.d(TAG, "UserChangeFullNameTask  -  basicAuth: " + (basicAuth != null ? "present" : "none"));


                // The form carries exactly one pair; the name is sent as given, with no trimming
                // or empty check.
                List<NameValuePair> parametersToPost = new ArrayList<NameValuePair>();
                parametersToPost.add(new BasicNameValuePair("fullName", fullName));

                Log.d(TAG, "UserChangeFullNameTask - parametersToPost: " + parametersToPost.toString());


                // Sent as a POST with the given user's credentials, or none when userAsking is
                // null.
                HttpResponse response = NetUtil.postData(serviceUrl, parametersToPost, basicAuth, context);

                int statusCode = response.getStatusLine().getStatusCode();

                // As in the photo upload, a non-200 status sets the message but the body is still
                // read and logged before returning.
                if (statusCode != HttpStatus.SC_OK) {
                    error_message = getServiceErrorMessage(statusCode);
                }

                HttpEntity httpEntity = response.getEntity();

                InputStream is = httpEntity.getContent();

                String data = NetUtil.convertInputStreamToString(is, charset);

                Log.d(TAG, "data = " + data);



            }catch (Exception e) {
                e.printStackTrace();

                error_message = context.getResources().getString(R.string.message_user_registration_generic_error);

            }

            Log.d(TAG, "UserChangeFullNameTask: doInBackground - END");

            return users;
        }


        @Override
        protected void onPostExecute(List<User> users) {

            Log.d(TAG, "UserUploadPhotoTask: onPostExecute");

            // Same completion signal as the photo upload: success sound and flag, or the error.
            if (error_message != null) {
                Log.e(TAG, "UserChangeFullNameTask: " + error_message);
                Toast.makeText(context, error_message, Toast.LENGTH_LONG).show();
                return;
            }

            FUtils.playSoundNotification(context);

            FUtils.setTabMenuApplicationUpdated(true, context);
        }
    }
    // END - UserChangeFullNameTask

}
