package com.privenex.cursorcontrol;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import com.privenex.cursorcontrol.server.MainAccessibilityService;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's parts that several tests share.
 */
public class TestUtil {

    /**
     * Runs the main looper until a condition holds: loaders and the server's worker thread deliver
     * their results there from real background threads.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not met in time");
    }

    /**
     * The system's part: binds the accessibility service and hands it a connection that keeps its
     * service info; the service's own wrapper then calls onServiceConnected.
     */
    public static MainAccessibilityService connectAccessibilityService() throws Exception {
        MainAccessibilityService service = Robolectric.setupService(MainAccessibilityService.class);
        AccessibilityServiceInfo[] info = {new AccessibilityServiceInfo()};
        IAccessibilityServiceConnection connection = new IAccessibilityServiceConnection.Default() {
            @Override public AccessibilityServiceInfo getServiceInfo() { return info[0]; }
            @Override public void setServiceInfo(AccessibilityServiceInfo i) { info[0] = i; }
        };
        IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent())).init(connection, 1, new Binder());
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}
