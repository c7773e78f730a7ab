/*
 * Stand-in for the React Native host app (it can't run here): under Robolectric it builds an
 * Activity and a ReactApplicationContext with the JsBridge as its JS side, asks each package for
 * its modules and view managers, creates views through their managers and hands them their props
 * as React Native would, and starts the services the code asks Android to start. Used by the example
 * and the tests. See README "Stand-ins".
 */
package com.norvira.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class ReactHost {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final ReactApplicationContext context = new ReactApplicationContext(activity);
    public final JsBridge js = JsBridge.install(context);
    public final ThemedReactContext themedContext;
    private final List<NativeModule> modules = new ArrayList<>();
    private final List<ViewManager> viewManagers = new ArrayList<>();

    public ReactHost(ReactPackage... packages) {
        context.onHostResume(activity);
        themedContext = new ThemedReactContext(context, activity);
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(context));
            viewManagers.addAll(reactPackage.createViewManagers(context));
        }
    }

    public List<NativeModule> modules() {
        return modules;
    }

    public List<ViewManager> viewManagers() {
        return viewManagers;
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        return (T) modules.stream().filter(module -> module.getName().equals(name)).findFirst().orElseThrow();
    }

    private ViewManager manager(String name) {
        return viewManagers.stream().filter(manager -> manager.getName().equals(name)).findFirst().orElseThrow();
    }

    /** Creates a view of that manager with the React tag and puts it on the activity's screen. */
    @SuppressWarnings("unchecked")
    public <V extends View> V createView(String managerName, int tag) {
        V view = (V) manager(managerName).createView(tag, themedContext, null, null, null);
        // Unlike React Native, which lays views out from their styles, every view here fills the
        // activity's content area.
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Hands each map-valued prop to the manager's @ReactProp setter of that name, as React Native
     * does. (ViewManager.updateProperties would also apply the accessibility props, which need
     * React Native's own resources.)
     */
    public void setProps(String managerName, View view, ReadableMap props) throws ReflectiveOperationException {
        ViewManager manager = manager(managerName);
        for (Method setter : manager.getClass().getMethods()) {
            ReactProp prop = setter.getAnnotation(ReactProp.class);
            if (prop != null && props.hasKey(prop.name())) {
                setter.invoke(manager, view, props.getMap(prop.name()));
            }
        }
    }

    /** Starts, as Android would, the next service the code asked for: created, then given its intent. */
    @SuppressWarnings("unchecked")
    public <S extends Service> ServiceController<S> startRequestedService() throws ClassNotFoundException {
        // Unlike Android, asking for a service only records its intent; each call here creates and
        // starts only the next service asked for.
        Intent intent = shadowOf(activity).getNextStartedService();
        Class<S> service = (Class<S>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** The names of the events JS has received so far, in order. */
    public List<String> eventNames() {
        List<String> names = new ArrayList<>();
        js.events.forEach(event -> names.add(event.getString("name")));
        return names;
    }
}
