/*
 * Static entry points for the backend calls. Each method fills an Api address template and picks
 * the HTTP method, the reply class and whether the user token goes in the header, then hands off
 * to executeRequest. That helper shows the optional progress dialog and shares it with both
 * listeners, so whichever fires closes it. It also turns PATCH into an overridden POST and adds
 * the request to the app's Volley queue. Results arrive only through the listeners.
 */
package com.renrolix.hypervibe2.network;

import com.google.gson.Gson;
import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.dialogs.TitledProgressDialog;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.network.requests.ChangePasswordRequest;
import com.renrolix.hypervibe2.network.requests.ChangeProfileRequest;
import com.renrolix.hypervibe2.network.requests.LoginRequest;
import com.renrolix.hypervibe2.network.requests.ProgramsRequest;
import com.renrolix.hypervibe2.network.requests.ResetPasswordRequest;
import com.renrolix.hypervibe2.network.requests.RestorePurchasesRequest;
import com.renrolix.hypervibe2.network.requests.SignUpRequest;
import com.renrolix.hypervibe2.network.responses.AuthResponse;
import com.renrolix.hypervibe2.network.responses.CategoriesResponse;
import com.renrolix.hypervibe2.network.responses.EmptyResponse;
import com.renrolix.hypervibe2.network.responses.ProgramsResponse;
import com.renrolix.hypervibe2.network.responses.UserResponse;
import com.renrolix.hypervibe2.utils.Constants;
import com.renrolix.hypervibe2.utils.LogUtil;

import org.json.JSONObject;

public class WebService {

    /******************
     * PRODUCTS ******
     ******************/
    public static void setFavourite(long programId, boolean favourite, ApiResponseListener<EmptyResponse> listener,
                                    ApiErrorListener errorListener, TitledProgressDialog pd) {
        // Adding a favourite posts and removing one deletes at the same address, passing no
        // payload object. For id 42 the path ends /programs/42/favourite.
        int method = favourite ? Api.POST : Api.DELETE;
        executeRequest(String.format(Api.FAVOURITE, programId), method, null, listener, errorListener, pd, EmptyResponse.class, true);
    }

    public static void restorePurchases(RestorePurchasesRequest restorePurchasesRequest, ApiResponseListener<EmptyResponse> listener,
                                        ApiErrorListener errorListener, TitledProgressDialog pd) {
        executeRequest(Api.RESTORE_PURCHASES, Api.POST, restorePurchasesRequest, listener, errorListener, pd, EmptyResponse.class, true);
    }

    public static void purchaseProgram(long programId, ApiResponseListener<EmptyResponse> listener,
                                       ApiErrorListener errorListener, TitledProgressDialog pd) {
        String uri = String.format(Api.PURCHASE, programId);
        executeRequest(uri, Api.POST, null, listener, errorListener, pd, EmptyResponse.class, true);
    }

    public static void getMyPrograms(Api.MyProgramsFilter filter, DeviceModel deviceModel, ApiResponseListener<ProgramsResponse> listener,
                                     ApiErrorListener errorListener, TitledProgressDialog pd) {
        // The filter formats through its toString, so PURCHASED becomes filter=purchased. The
        // device model formats through its own toString.
        String uri = String.format(Api.MY_PROGRAMS, App.getLanguage(), filter, deviceModel);
        executeRequest(uri, Api.GET, null, listener, errorListener, pd, ProgramsResponse.class, true);
    }

    public static void getStoreCategoryPrograms(DeviceModel deviceModel, ProgramsRequest request, ApiResponseListener<ProgramsResponse> listener, ApiErrorListener errorListener, TitledProgressDialog pd) {
        // Differs from getCategoryPrograms only by store=true in the query.
        String uri = String.format(Api.PROGRAMS_STORE, App.getLanguage(), request.categoryId, deviceModel);
        executeRequest(uri, Api.GET, null, listener, errorListener, pd, ProgramsResponse.class, true);
    }

    public static void getCategoryPrograms(DeviceModel deviceModel, ProgramsRequest request, ApiResponseListener<ProgramsResponse> responseListener,
                                           ApiErrorListener errorListener, TitledProgressDialog pd) {
        String uri = String.format(Api.PROGRAMS, App.getLanguage(), request.categoryId, deviceModel);
        executeRequest(uri, Api.GET, null, responseListener, errorListener, pd, ProgramsResponse.class, true);
    }

    public static void getCategories(DeviceModel deviceModel, ApiResponseListener<CategoriesResponse> listener,
                                     ApiErrorListener errorListener, TitledProgressDialog pd) {
        String uri = String.format(Api.CATEGORIES, App.getLanguage(), deviceModel);
        // Language comes first, then model, matching the template's two %s slots.
        executeRequest(uri, Api.GET, null, listener, errorListener, pd, CategoriesResponse.class, true);
    }

    public static void getStoreCategories(ApiResponseListener<CategoriesResponse> listener,
                                          ApiErrorListener errorListener, TitledProgressDialog pd) {
        // Unlike getCategories, the store listing takes no device model.
        String uri = String.format(Api.CATEGORIES_STORE, App.getLanguage());
        executeRequest(uri, Api.GET, null, listener, errorListener, pd, CategoriesResponse.class, true);
    }

    /*****************
     * AUTHORIZATION
     *****************/
    public static void resetPassword(ResetPasswordRequest request, ApiResponseListener<EmptyResponse> responseListener,
                                     ApiErrorListener errorListener, TitledProgressDialog pd) {
        // This call, sign-up and login send no auth header, even if a token is saved.
        executeRequest(Api.RESET_PASSWORD, Api.POST, request, responseListener, errorListener, pd, EmptyResponse.class, false);
    }

    public static void signUp(SignUpRequest signUpRequest, ApiResponseListener<AuthResponse> listener, ApiErrorListener errorListener, TitledProgressDialog pd) {
        executeRequest(Api.SIGN_UP, Api.POST, signUpRequest, listener, errorListener, pd, AuthResponse.class, false);
    }

    public static void login(LoginRequest loginRequest, ApiResponseListener<AuthResponse> listener, ApiErrorListener errorListener, TitledProgressDialog pd) {
        executeRequest(Api.LOGIN, Api.POST, loginRequest, listener, errorListener, pd, AuthResponse.class, false);
    }

    public static void changePassword(ChangePasswordRequest changePasswordRequest, ApiResponseListener<EmptyResponse> listener, ApiErrorListener errorListener,
                                      TitledProgressDialog pd) {
        // The user id is read from preferences at call time and goes into the path as %d. With id
        // 7, this posts to .../api/v1/users/7/changePassword with the PATCH override header.
        String url = String.format(Api.CHANGE_PASSWORD, App.getPrefs().getUserId());
        executeRequest(url, Api.PATCH, changePasswordRequest, listener, errorListener, pd, EmptyResponse.class, true);
    }

    public static void changeProfile(ChangeProfileRequest changeProfileRequest, ApiResponseListener<UserResponse> listener, ApiErrorListener errorListener, TitledProgressDialog pd) {
        String url = String.format(Api.CHANGE_PROFILE, App.getPrefs().getUserId());
        // Same address shape as changePassword without the suffix, and its reply is parsed as
        // UserResponse.
        executeRequest(url, Api.PATCH, changeProfileRequest, listener, errorListener, pd, UserResponse.class, true);
    }

    private static <T> void executeRequest(String url, int requestMethod, Object request, ApiResponseListener<T> responseListener,
                                           ApiErrorListener errorListener, TitledProgressDialog pd,
                                           Class<T> clazz, boolean addAuthHeader) {
        // Shown on the calling thread before queuing, so it is up before any reply can arrive.
        if (pd != null) {
            pd.show();
        }
        logRequest(url, request);
        // When a dialog is given, both listeners must be non-null because each receives it.
        // Without one, any dialog they were built with stays in place.
        if (pd != null) {
            responseListener.setProgressDialog(pd);
            errorListener.setProgressDialog(pd);
        }

        // PATCH is sent as POST with a method override header
        boolean overrideMethodWithPatch = requestMethod == Api.PATCH;
        // A PATCH call therefore reaches ApiRequest as POST with the flag set, while GET, POST and
        // DELETE pass through unchanged.
        requestMethod = requestMethod == Api.PATCH ? Api.POST : requestMethod;

        ApiRequest<T> apiRequest = new ApiRequest<>(url, requestMethod, overrideMethodWithPatch, request, responseListener, errorListener, clazz, addAuthHeader);
        // The shared queue sends the request off the calling thread, and this method returns at
        // once.
        App.getQueue().add(apiRequest);
    }

    private static void logRequest(String url, Object request) {
        LogUtil.logDebug(Constants.LOG_TAG_NETWORK, "URL: " + url);
        if (request != null) {
            try {
                // Pretty-prints the payload with four-space indents. A payload whose JSON is not
                // an object makes JSONObject throw, which is caught so logging never stops the
                // request.
                LogUtil.logDebug(Constants.LOG_TAG_NETWORK, "JSON: " + new JSONObject(new Gson().toJson(request)).toString(4));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
