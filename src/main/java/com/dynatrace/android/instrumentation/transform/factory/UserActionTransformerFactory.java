package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.ExitMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no state besides the flags, and caches nothing: every call to generateTransformer repeats
 * all reflective lookups against the class loader it is given.
 */
public class UserActionTransformerFactory implements TransformerFactory {

    /**
     * Named by a literal string rather than by class; used here only to record a page-change or
     * refresh variant that was skipped because its class could not be loaded.
     */
    private static final Logger logger = LoggerFactory.getLogger("UserActionTransformerFactory");

    private static final String ON_CLICK_LISTENER = "android.view.View$OnClickListener";
    private static final String ON_ITEM_CLICK_LISTENER = "android.widget.AdapterView$OnItemClickListener";
    private static final String ON_ITEM_SELECTED_LISTENER = "android.widget.AdapterView$OnItemSelectedListener";
    private static final String ON_MENU_ITEM_CLICK_LISTENER = "android.view.MenuItem$OnMenuItemClickListener";
    /**
     * Support-library and AndroidX variants of the same two listeners are both listed;
     * generateTransformer tries each one independently, so a build may get neither, one or both
     * groups.
     */
    private static final String ON_PAGE_CHANGE_LISTENER_SUPPORT = "android.support.v4.view.ViewPager$OnPageChangeListener";
    private static final String ON_REFRESH_LISTENER_SUPPORT = "android.support.v4.widget.SwipeRefreshLayout$OnRefreshListener";
    private static final String ON_PAGE_CHANGE_LISTENER_ANDROID_X = "androidx.viewpager.widget.ViewPager$OnPageChangeListener";
    private static final String ON_REFRESH_LISTENER_ANDROID_X = "androidx.swiperefreshlayout.widget.SwipeRefreshLayout$OnRefreshListener";

    /**
     * Parameter types used in the getDeclaredMethod lookups, so both the hooked methods and the
     * callbacks are matched by exact signature.
     */
    private static final String VIEW = "android.view.View";
    private static final String ADAPTER_VIEW = "android.widget.AdapterView";
    private static final String MENU_ITEM = "android.view.MenuItem";
    private static final String ACTIVITY = "android.app.Activity";

    /**
     * Set once by the constructor and only read afterwards; a null value would fail with a
     * NullPointerException at the first flag check in generateTransformer.
     */
    private Sensors sensors;

    public UserActionTransformerFactory(Sensors sensors) {
        this.sensors = sensors;
    }

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        // Groups are added in the order the flags are checked, and that order is passed on
        // unchanged to the transformer.
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();

        // These five lookups are not guarded, so a missing class or method here throws out of
        // generateTransformer and no transformer is produced at all.
        if (sensors.onClickListener)
            methodSensors.add(generateOnClickListenerSensors(classLoader));
        if (sensors.onItemClickListener)
            methodSensors.add(generateOnItemClickListenerSensors(classLoader));
        if (sensors.onItemSelectedListener)
            methodSensors.add(generateOnItemSelectedListenerSensors(classLoader));
        if (sensors.onMenuItemClickListener)
            methodSensors.add(generateOnMenuItemClickListenerSensors(classLoader));
        if (sensors.onOptionsItemSelected)
            methodSensors.add(generateActivitySensors(classLoader));
        // Each variant has its own try block, so a missing AndroidX class does not stop the
        // support-library attempt. For example, with only AndroidX on the class path, the AndroidX
        // group is added, the support lookup throws ClassNotFoundException, a debug line is logged
        // and the method continues.
        if (sensors.onPageChangeListener) {
            // Only ClassNotFoundException is caught; a NoSuchMethodException from a class that
            // loads but lacks the expected method still propagates to the caller.
            try {
                methodSensors.add(generateOnPageChangeListenerAndroidXSensors(classLoader));
            } catch (ClassNotFoundException cnfe) {
                logger.debug("Deactivate instrumentation for class {}", ON_PAGE_CHANGE_LISTENER_ANDROID_X);
            }
            try {
                methodSensors.add(generateOnPageChangeListenerSupportSensors(classLoader));
            } catch (ClassNotFoundException cnfe) {
                logger.debug("Deactivate instrumentation for class {}", ON_PAGE_CHANGE_LISTENER_SUPPORT);
            }
        }
        // Same two independent attempts as for page change, AndroidX first and support library
        // second, each tolerating only a class that cannot be loaded.
        if (sensors.onRefreshListener) {
            try {
                methodSensors.add(generateOnRefreshListenerAndroidXSensors(classLoader));
            } catch (ClassNotFoundException cnfe) {
                logger.debug("Deactivate instrumentation for class {}", ON_REFRESH_LISTENER_ANDROID_X);
            }
            try {
                methodSensors.add(generateOnRefreshListenerSupportSensors(classLoader));
            } catch (ClassNotFoundException cnfe) {
                logger.debug("Deactivate instrumentation for class {}", ON_REFRESH_LISTENER_SUPPORT);
            }
        }
        // The list of method sensors may be empty when every flag is off, and a transformer is
        // still returned. The empty list is passed as the second argument, and warningsAsErrors is
        // forwarded unchanged.
        return new DefaultSubTransformer("UserActionTransformer", new ArrayList<>(), methodSensors, classLoader, warningsAsErrors);
    }

    /**
     * Supplies the extra arguments for the adapter-view start callback: one reference load (ALOAD)
     * and one int load (ILOAD). They are emitted in this order, matching the (View, int) signature
     * of the *_ENTER callbacks looked up below.
     */
    private static ParameterInstructionProvider generateAdapterViewParameters() {
        // pass the view (ALOAD) and the position (ILOAD) on to the start callback
        return ParameterInstructionProvider.withCustomParameter(Opcodes.ALOAD, 1)
                .andThen(ParameterInstructionProvider.withCustomParameter(Opcodes.ILOAD, 2));
    }

    /**
     * Used only by the item-click and item-selected sensors, whose ENTER callbacks take (View,
     * int) and so need the custom parameter provider instead of generateDefaultMethodTransformer.
     * The exit transformation gets null as its second argument and comes first in the fixed-size
     * list; the start transformation comes second.
     */
    private static List<MethodTransformation> generateAdapterViewMethodSensor(Method startSensorMethod, Method exitSensorMethod) {
        return Arrays.asList(new ExitMethodTransformation(exitSensorMethod, null),
                new StartMethodTransformation(startSensorMethod, generateAdapterViewParameters()));
    }

    /**
     * Class.forName with initialize set to false loads each type without running its static
     * initializers. getDeclaredMethod matches only methods declared on that exact type with
     * exactly these parameter types. A callback whose signature differs from onClick_ENTER(View)
     * or onClick_EXIT() throws NoSuchMethodException.
     */
    private SensorGroup<MethodSensor> generateOnClickListenerSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> view = Class.forName(VIEW, false, classLoader);
        Class<?> listener =  Class.forName(ON_CLICK_LISTENER, false, classLoader);
        Method onClick = listener.getDeclaredMethod("onClick", view);
        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        Method instr_onClick_ENTER = callback.getDeclaredMethod("onClick_ENTER", view);
        Method instr_onClick_EXIT = callback.getDeclaredMethod("onClick_EXIT");
        return new SensorGroupImpl<>(
                UniqueSensorKeys.ON_CLICK_LISTENER_SENSOR_KEY,
                listener,
                new MethodSensor[]{
                        new MethodSensorImpl(onClick,
                                MethodSensorImpl.generateDefaultMethodTransformer(instr_onClick_ENTER, instr_onClick_EXIT))
                });
    }

    private SensorGroup<MethodSensor> generateOnItemClickListenerSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        // AdapterView<?> parent, View view, int position, long id
        Class<?> adapterView = Class.forName(ADAPTER_VIEW, false, classLoader);
        // The hooked method is looked up with its full four-argument signature, while the ENTER
        // callback takes only a View and an int, supplied by generateAdapterViewParameters.
        Class<?> view = Class.forName(VIEW, false, classLoader);
        Class<?> listener =  Class.forName(ON_ITEM_CLICK_LISTENER, false, classLoader);
        Method onItemClick = listener.getDeclaredMethod("onItemClick", adapterView, view, int.class, long.class);
        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        Method instr_onItemClick_ENTER = callback.getDeclaredMethod("onItemClick_ENTER", view, int.class);
        Method instr_onItemClick_EXIT = callback.getDeclaredMethod("onItemClick_EXIT");
        // The group targets the listener interface, and its single method sensor wraps onItemClick
        // with the shared adapter-view transformation pair.
        return new SensorGroupImpl<>(
                        UniqueSensorKeys.ON_ITEM_CLICK_LISTENER_SENSOR_KEY,
                        listener,
                        new MethodSensor[]{
                                new MethodSensorImpl(onItemClick, generateAdapterViewMethodSensor(instr_onItemClick_ENTER, instr_onItemClick_EXIT))
                        });
    }

    /**
     * Mirrors the item-click generator: the same four-argument lookup and the same (View, int)
     * ENTER callback shape, but with a separate sensor key and callback names.
     */
    private SensorGroup<MethodSensor> generateOnItemSelectedListenerSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> adapterView = Class.forName(ADAPTER_VIEW, false, classLoader);
        Class<?> view = Class.forName(VIEW, false, classLoader);
        Class<?> listener =  Class.forName(ON_ITEM_SELECTED_LISTENER, false, classLoader);
        Method onItemSelected = listener.getDeclaredMethod("onItemSelected", adapterView, view, int.class, long.class);
        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        Method instr_onItemSelected_ENTER = callback.getDeclaredMethod("onItemSelected_ENTER", view, int.class);
        Method instr_onItemSelected_EXIT = callback.getDeclaredMethod("onItemSelected_EXIT");
        return new SensorGroupImpl<>(
                UniqueSensorKeys.ON_ITEM_SELECTED_LISTENER_SENSOR_KEY,
                listener,
                new MethodSensor[]{
                        new MethodSensorImpl(onItemSelected, generateAdapterViewMethodSensor(instr_onItemSelected_ENTER, instr_onItemSelected_EXIT))
                });
    }

    /**
     * The menu item is both the parameter type of the hooked method and the single argument type
     * of the ENTER callback; the default transformer pairs ENTER and EXIT.
     */
    private SensorGroup<MethodSensor> generateOnMenuItemClickListenerSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> menuItem = Class.forName(MENU_ITEM, false, classLoader);
        Class<?> listener =  Class.forName(ON_MENU_ITEM_CLICK_LISTENER, false, classLoader);
        Method onMenuItemClick = listener.getDeclaredMethod("onMenuItemClick", menuItem);
        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        Method instr_onMenuItemClick_ENTER = callback.getDeclaredMethod("onMenuItemClick_ENTER", menuItem);
        Method instr_onMenuItemClick_EXIT = callback.getDeclaredMethod("onMenuItemClick_EXIT");
        return new SensorGroupImpl<>(
                UniqueSensorKeys.ON_MENU_ITEM_CLICK_LISTENER_SENSOR_KEY,
                listener,
                new MethodSensor[]{
                        new MethodSensorImpl(onMenuItemClick,
                                MethodSensorImpl.generateDefaultMethodTransformer(instr_onMenuItemClick_ENTER, instr_onMenuItemClick_EXIT))
                });
    }


    /**
     * Unlike the listener sensors, this hooks a method declared on Activity itself, so the group's
     * target type is the Activity class rather than an interface. getDeclaredMethod finds it only
     * because it is declared directly on that class.
     */
    private SensorGroup<MethodSensor> generateActivitySensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> menuItem = Class.forName(MENU_ITEM, false, classLoader);
        Class<?> activity = Class.forName(ACTIVITY, false, classLoader);
        Method onOptionsItemSelected = activity.getDeclaredMethod("onOptionsItemSelected", menuItem);
        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        Method instr_onOptionsItemSelected_ENTER = callback.getDeclaredMethod("onOptionsItemSelected_ENTER", menuItem);
        Method instr_onOptionsItemSelected_EXIT = callback.getDeclaredMethod("onOptionsItemSelected_EXIT");
        return new SensorGroupImpl<>(
                UniqueSensorKeys.ON_OPTIONS_ITEM_SELECTED_SENSOR_KEY,
                activity,
                new MethodSensor[]{
                        new MethodSensorImpl(onOptionsItemSelected,
                                MethodSensorImpl.generateDefaultMethodTransformer(instr_onOptionsItemSelected_ENTER, instr_onOptionsItemSelected_EXIT))
                });
    }


    /**
     * Page selection is hooked only through onPageSelected(int); the ENTER callback takes the same
     * int.
     */
    private SensorGroup<MethodSensor> generateOnPageChangeListenerSupportSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> listener =  Class.forName(ON_PAGE_CHANGE_LISTENER_SUPPORT, false, classLoader);
        Method onPageSelected = listener.getDeclaredMethod("onPageSelected", int.class);
        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        Method instr_onPageSelected_ENTER = callback.getDeclaredMethod("onPageSelected_ENTER", int.class);
        Method instr_onPageSelected_EXIT = callback.getDeclaredMethod("onPageSelected_EXIT");
        return new SensorGroupImpl<>(
                UniqueSensorKeys.ON_PAGE_CHANGE_LISTENER_SUPPORT_SENSOR_KEY,
                listener,
                new MethodSensor[]{
                        new MethodSensorImpl(onPageSelected, 
                     MethodSensorImpl.generateDefaultMethodTransformer(instr_onPageSelected_ENTER, instr_onPageSelected_EXIT))
                });
    }

    /**
     * Both the hooked method and its ENTER callback take no arguments, so the default transformer
     * has nothing to pass along.
     */
    private SensorGroup<MethodSensor> generateOnRefreshListenerSupportSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> listener =  Class.forName(ON_REFRESH_LISTENER_SUPPORT, false, classLoader);
        Method onRefresh = listener.getDeclaredMethod("onRefresh");
        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        Method instr_onRefresh_ENTER = callback.getDeclaredMethod("onRefresh_ENTER");
        Method instr_onRefresh_EXIT = callback.getDeclaredMethod("onRefresh_EXIT");
        return new SensorGroupImpl<>(
                UniqueSensorKeys.ON_REFRESH_LISTENER_SUPPORT_SENSOR_KEY,
                listener,
                new MethodSensor[]{
                        new MethodSensorImpl(onRefresh, MethodSensorImpl.generateDefaultMethodTransformer(instr_onRefresh_ENTER, instr_onRefresh_EXIT))
                });
    }

    /**
     * Resolves the same onPageSelected_ENTER/EXIT callbacks as the support variant but uses its
     * own sensor key, so both groups can exist side by side when both listener classes load.
     */
    private SensorGroup<MethodSensor> generateOnPageChangeListenerAndroidXSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> listener =  Class.forName(ON_PAGE_CHANGE_LISTENER_ANDROID_X, false, classLoader);
        Method onPageSelected = listener.getDeclaredMethod("onPageSelected", int.class);
        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        Method instr_onPageSelected_ENTER = callback.getDeclaredMethod("onPageSelected_ENTER", int.class);
        Method instr_onPageSelected_EXIT = callback.getDeclaredMethod("onPageSelected_EXIT");
        return new SensorGroupImpl<>(
                UniqueSensorKeys.ON_PAGE_CHANGE_LISTENER_ANDROID_X_SENSOR_KEY,
                listener,
                new MethodSensor[]{
                        new MethodSensorImpl(onPageSelected,
                                MethodSensorImpl.generateDefaultMethodTransformer(instr_onPageSelected_ENTER, instr_onPageSelected_EXIT))
                });
    }

    /**
     * Shares the onRefresh_ENTER/EXIT callbacks with the support variant; only the listener class
     * and the sensor key differ.
     */
    private SensorGroup<MethodSensor> generateOnRefreshListenerAndroidXSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> listener =  Class.forName(ON_REFRESH_LISTENER_ANDROID_X, false, classLoader);
        Method onRefresh = listener.getDeclaredMethod("onRefresh");
        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        Method instr_onRefresh_ENTER = callback.getDeclaredMethod("onRefresh_ENTER");
        Method instr_onRefresh_EXIT = callback.getDeclaredMethod("onRefresh_EXIT");
        return new SensorGroupImpl<>(
                UniqueSensorKeys.ON_REFRESH_LISTENER_ANDROID_X_SENSOR_KEY,
                listener,
                new MethodSensor[]{
                        new MethodSensorImpl(onRefresh, MethodSensorImpl.generateDefaultMethodTransformer(instr_onRefresh_ENTER, instr_onRefresh_EXIT))
                });
    }
    
    /**
     * Serializable set of on/off switches. The fields are private but read directly by the
     * enclosing factory, which Java permits for nested classes.
     */
    public static class Sensors implements Serializable {
        private boolean onClickListener;
        private boolean onItemClickListener;
        private boolean onItemSelectedListener;
        private boolean onMenuItemClickListener;
        private boolean onPageChangeListener;
        private boolean onRefreshListener;
        private boolean onOptionsItemSelected;

        /**
         * Private, so outside code must go through Builder or allSensorsActivated; the arguments
         * follow the field order, so a swapped argument in build would silently switch the wrong
         * sensor.
         */
        private Sensors(boolean onClickListener,
                        boolean onItemClickListener,
                        boolean onItemSelectedListener,
                        boolean onMenuItemClickListener,
                        boolean onPageChangeListener,
                        boolean onRefreshListener,
                        boolean onOptionsItemSelected) {
            this.onClickListener = onClickListener;
            this.onItemClickListener = onItemClickListener;
            this.onItemSelectedListener = onItemSelectedListener;
            this.onMenuItemClickListener = onMenuItemClickListener;
            this.onPageChangeListener = onPageChangeListener;
            this.onRefreshListener = onRefreshListener;
            this.onOptionsItemSelected = onOptionsItemSelected;
        }

        /**
         * Turns on all seven flags. The page-change and refresh groups are still skipped when
         * their listener classes are absent from the class loader.
         */
        public static Sensors allSensorsActivated() {
            return new Builder()
                    .withOnClickListener(true)
                    .withOnItemClickListener(true)
                    .withOnItemSelectedListener(true)
                    .withOnMenuItemClickListener(true)
                    .withOnPageChangeListener(true)
                    .withOnRefreshListener(true)
                    .withOnOptionsItemSelected(true)
                    .build();
        }

        /**
         * Each flag defaults to false, so any sensor not set explicitly stays disabled. The
         * setters return this so calls can be chained.
         */
        public static class Builder {
            private boolean onClickListener = false;
            private boolean onItemClickListener = false;
            private boolean onItemSelectedListener = false;
            private boolean onMenuItemClickListener = false;
            private boolean onPageChangeListener = false;
            private boolean onRefreshListener = false;
            private boolean onOptionsItemSelected = false;

            public Builder withOnClickListener(boolean onClickListener) {
                this.onClickListener = onClickListener;
                return this;
            }

            public Builder withOnItemClickListener(boolean onItemClickListener) {
                this.onItemClickListener = onItemClickListener;
                return this;
            }

            public Builder withOnItemSelectedListener(boolean onItemSelectedListener) {
                this.onItemSelectedListener = onItemSelectedListener;
                return this;
            }

            public Builder withOnMenuItemClickListener(boolean onMenuItemClickListener) {
                this.onMenuItemClickListener = onMenuItemClickListener;
                return this;
            }

            public Builder withOnPageChangeListener(boolean onPageChangeListener) {
                this.onPageChangeListener = onPageChangeListener;
                return this;
            }

            public Builder withOnRefreshListener(boolean onRefreshListener) {
                this.onRefreshListener = onRefreshListener;
                return this;
            }

            public Builder withOnOptionsItemSelected(boolean onOptionsItemSelected) {
                this.onOptionsItemSelected = onOptionsItemSelected;
                return this;
            }

            /**
             * Copies the current primitive values into a new Sensors, so later changes to this
             * builder do not affect instances already built, and one builder can produce several
             * instances.
             */
            public Sensors build() {
                return new Sensors(onClickListener,
                        onItemClickListener,
                        onItemSelectedListener,
                        onMenuItemClickListener,
                        onPageChangeListener,
                        onRefreshListener,
                        onOptionsItemSelected);
            }
        }
    }
}
