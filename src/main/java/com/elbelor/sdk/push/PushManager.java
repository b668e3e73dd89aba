/*
 * Holds the push registration state as static fields and acts as the single event channel to the
 * host's OnHandleListener. initGCM saves the sender id and, when Play Services is available,
 * fetches a token. It tries InstanceID through reflection first and falls back to
 * GoogleCloudMessaging. The token is saved in preferences, and register later sends it to the SDK
 * and notifies the listener. unregister deletes the token the same two ways, clears it and tells
 * the SDK. The callOn* methods and the showing flag are package-level hooks that PushHelper calls
 * while handling a message.
 */
package com.elbelor.sdk.push;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elbelor.sdk.IdentifierManager;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.io.IOException;
import java.lang.reflect.Method;

public class PushManager {
    private static final String TAG = PushManager.class.getSimpleName();

    /**
     * Set only by initGCM and read by updateToken and unregister. It stays null until initGCM
     * runs.
     */
    private static String senderId;
    private static String registrationId;

    /**
     * Defaults to true. When false, PushHelper still forwards messages to the listener but shows
     * nothing.
     */
    private static boolean showingNotificationEnabled = true;

    /**
     * Only one listener is kept. Each setListener call replaces the previous one, and null turns
     * every callback into a no-op.
     */
    private static OnHandleListener listener;

    public static void setListener(final OnHandleListener l) {
        listener = l;
    }

    /**
     * Without Play Services only the sender id is stored, registrationId stays unset, and register
     * does nothing.
     */
    public static void initGCM(Context context, String senderId) {
        PushManager.senderId = senderId;
        if (IdentifierManager.getInstance().isGooglePlayServicesAvailable()) {
            updateToken(context);
        }
    }

    /**
     * Every lookup goes through reflection, so a missing InstanceID class or method, or any invoke
     * failure, yields null rather than an error. updateToken then falls back to
     * GoogleCloudMessaging.register. The scope is read from the static INSTANCE_ID_SCOPE field.
     */
    private static String getTokenWithInstanceID(Context context, final String senderId) {
        String token = null;

        try {
            Class<?> instanceIDClass = Class.forName("com.google.android.gms.iid.InstanceID");
            Method getInstanceMethod = instanceIDClass.getDeclaredMethod("getInstance", Context.class);
            Object instanceId = getInstanceMethod.invoke(null, context);

            if (instanceId == null) {
                return token;
            }

            Method getTokenMethod = instanceIDClass.getDeclaredMethod("getToken", String.class, String.class);
            String scope = (String) Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging").getDeclaredField("INSTANCE_ID_SCOPE").get(null);

            if (scope == null)
                return token;

            token = (String) getTokenMethod.invoke(instanceId, senderId, scope);

        } catch (Exception e) {
            // ignore reflection exception.
        }

        return token;
    }

    /**
     * Does nothing for an empty sender id. An IOException from register is rethrown unchecked, and
     * registrationId may stay null or empty. A token had is stored to be sent when a session starts.
     */
    private static void updateToken(Context context) {
        if (!StringUtils.isEmpty(senderId)) {
            String msg;
            try {
                registrationId = getTokenWithInstanceID(context, senderId);

                if (registrationId == null) {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    if (gcm != null) {
                        registrationId = gcm.register(senderId);
                    }
                }

                msg = "Device registered, registration ID=" + registrationId;

                if (StringUtils.isEmpty(registrationId)) {
                    msg += " , registration ID is empty.";
                } else {
                    PreferenceHelper.setPushToken(context, registrationId);
                }
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }

            VPLog.i(TAG, msg);
        }
    }

    /**
     * Sends nothing and skips the callback while registrationId is null or empty.
     */
    public static void register() {
        if (StringUtils.isNotEmpty(registrationId)) {
            ElbeLor.getInstance().registerPushToken(registrationId);
            callOnRegistered();
        }
    }

    /**
     * Returns true only if deleteToken was invoked without throwing. Any reflection or invoke
     * failure gives false, which makes unregister fall back to GoogleCloudMessaging.unregister.
     */
    private static boolean deleteTokenWithInstanceID(Context context, String senderId) {
        boolean isSuccess = false;
        try {
            Class<?> instanceIDClass = Class.forName("com.google.android.gms.iid.InstanceID");
            Method getInstanceMethod = instanceIDClass.getDeclaredMethod("getInstance", Context.class);
            Object instanceId = getInstanceMethod.invoke(null, context);

            if (instanceId == null) {
                return isSuccess;
            }

            Method deleteTokenMethod = instanceIDClass.getDeclaredMethod("deleteToken", String.class, String.class);
            String scope = (String) Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging").getDeclaredField("INSTANCE_ID_SCOPE").get(null);

            if (scope == null)
                return isSuccess;

            deleteTokenMethod.invoke(instanceId, senderId, scope);

            isSuccess = true;

        } catch (Exception e) {
            // ignore reflection exception.
        }

        return isSuccess;
    }

    /**
     * An IOException from the fallback is rethrown unchecked, which skips clearing the id, the SDK
     * call and the listener callback.
     */
    public static void unregister(Context context) {
        String msg;
        try {
            boolean success = deleteTokenWithInstanceID(context, senderId);

            if (!success) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                if (gcm != null) {
                    gcm.unregister();
                }
            }

            msg = "Device unregistered.";
            // Only the in-memory id is cleared here. The token saved earlier through
            // PreferenceHelper is not touched in this method.
            registrationId = null;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        VPLog.i(TAG, msg);

        // The SDK and the listener are told after the local state is cleared, and the listener
        // callback runs only if one is set.
        ElbeLor.getInstance().unregisterPushToken();

        if (listener != null) {
            listener.OnUnregistered();
        }
    }

    public static String getRegistrationId() {
        return registrationId;
    }

    public  static void setShowingNotificationEnabled(boolean enabled) {
        showingNotificationEnabled = enabled;
    }

    /**
     * Package-private so only PushHelper reads it, while apps change it through the public setter.
     */
    static boolean getShowingNotificationEnabled() {
        return showingNotificationEnabled;
    }

    static void callOnRegistered() {
        if (listener != null) {
            listener.OnRegistered();
        }
    }

    static void callOnDeletedMessages() {
        if (listener != null) {
            listener.OnDeletedMessages();
        }
    }

    static void callOnSendError() {
        if (listener != null) {
            listener.OnSendError();
        }
    }

    /**
     * Called by PushHelper first with all raw extras, then again with the parsed "vp" fields plus
     * "message".
     */
    static void callOnMessage(String message) {
        if (listener != null) {
            listener.OnMessage(message);
        }
    }

    public interface OnHandleListener {
        void OnUnregistered();
        void OnRegistered();
        void OnDeletedMessages();
        void OnSendError();
        void OnMessage(String message);
    }
}
