/*
 * Each test builds its filters directly and checks the boolean they return, where true means
 * excluded. Only the manager test has shared state: it gives one ExclusionManager its filter
 * lists, then class-file filters, then mandatory classes, and only then queries it.
 */
package com.dynatrace.android.instrumentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dynatrace.android.instrumentation.filter.ClassExclusionFilter;
import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.CustomClassExclusionFilter;
import com.dynatrace.android.instrumentation.filter.CustomMethodExclusionFilter;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.filter.MethodExclusionFilter;
import com.dynatrace.android.instrumentation.filter.MethodLevelFilter;
import com.dynatrace.android.instrumentation.filter.PackageExclusionFilter;
import com.dynatrace.android.instrumentation.sensor.method.generics.GenericClassMethodFilter;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The exclusion filters, the exclusion manager, the generic method filter and the descriptor parsing that the sensors rest on. */
public class FiltersTest {
    @Test
    public void classFilters() {
        // A package matches only at a dot boundary, so a.bc.D is outside a.b.
        assertTrue(new PackageExclusionFilter("a.b").filter("a.b.C"));
        assertFalse(new PackageExclusionFilter("a.b").filter("a.bc.D"));
        // A nested class, named with $, falls under its outer class's exclusion, while a longer
        // name that only shares the prefix does not.
        assertTrue(new ClassExclusionFilter("a.B").filter("a.B$Inner"));
        assertFalse(new ClassExclusionFilter("a.B").filter("a.Bc"));
        // The class pattern is a regular expression searched for within the name, so Activity$
        // matches any name that ends in Activity.
        assertTrue(new CustomClassExclusionFilter("Activity$").filter("a.MainActivity"));
    }

    @Test
    public void methodFilters() {
        assertTrue(new MethodExclusionFilter("a.B.run").filter("a.B", "run", "()V"));
        assertFalse(new MethodExclusionFilter("a.B.run").filter("a.B", "runAll", "()V"));
        // The three patterns test the class, the method name and the descriptor; here the
        // descriptor pattern rejects (I)V, so the second call is false.
        CustomMethodExclusionFilter custom = new CustomMethodExclusionFilter("^a\\.", "^on", "View;\\)V$");
        assertTrue(custom.filter("a.B", "onClick", "(Landroid/view/View;)V"));
        assertFalse(custom.filter("a.B", "onClick", "(I)V"));
    }

    @Test
    public void mandatoryClassesWinOverExclusions() {
        List<ClassLevelFilter> classes = new ArrayList<>(Collections.singletonList(new PackageExclusionFilter("a")));
        List<MethodLevelFilter> methods = new ArrayList<>(Collections.singletonList(new CustomMethodExclusionFilter(".*", "^run$", ".*")));
        ExclusionManager manager = new ExclusionManager(classes, methods);
        // The class-file filter is a predicate on the class name; here it excludes every class
        // whose name starts with lib.
        manager.addClassFileFilter(Collections.singletonList(name -> name.startsWith("lib.")));
        // Mandatory names override both package a's exclusion and the lib. class-file filter, as
        // the next assertions show.
        manager.addMandatoryClasses(Arrays.asList("a.Mandatory", "lib.Mandatory"));

        assertTrue(manager.filterClass("a.B"));
        assertTrue(manager.filterClass("lib.C"));
        assertFalse(manager.filterClass("a.Mandatory"));
        assertFalse(manager.filterClass("lib.Mandatory"));
        // The method pattern applies to a class of any name, but never inside a mandatory class.
        assertTrue(manager.filterMethod("x.Y", "run", "()V"));
        assertFalse(manager.filterMethod("a.Mandatory", "run", "()V"));
        // calls into class-file-filtered libraries stay instrumented
        assertFalse(manager.filterInvokeInstruction("lib.C", "call", "()V"));
        // Calls into a class that a class filter excludes are excluded as well.
        assertTrue(manager.filterInvokeInstruction("a.B", "call", "()V"));
        // The report holds entries shaped as class: name and method: owner#name plus descriptor,
        // in this order; the mandatory classes do not appear.
        assertEquals(Arrays.asList("class: a.B", "class: lib.C", "method: x.Y#run()V"), new ArrayList<>(manager.getExclusionReport()));
    }

    interface Converter<S> {
        <R> R convert(S source);
    }

    /**
     * Binds S to String and leaves R unbound, so the erased return type of convert here is Object.
     */
    static class StringConverter implements Converter<String> {
        @Override
        public <R> R convert(String source) {
            return null;
        }
    }

    @Test
    public void genericMethodFilterResolvesTheClassesTypeVariablesAndBoundsTheMethodsOwn() throws Exception {
        GenericClassMethodFilter filter = new GenericClassMethodFilter(Converter.class.getMethod("convert", Object.class));
        // In StringConverter, S resolves to String while R falls back to Object, so only the
        // (String)Object descriptor matches.
        assertTrue(filter.matchMethod(StringConverter.class, "convert", "(Ljava/lang/String;)Ljava/lang/Object;", false));
        // The interface's own erased signature does not count as a match in the implementing
        // class.
        assertFalse(filter.matchMethod(StringConverter.class, "convert", "(Ljava/lang/Object;)Ljava/lang/Object;", false));
    }

    @Test
    public void descriptorParsing() {
        // Each argument keeps its full descriptor, including array dimensions and the L...; form.
        assertArrayEquals(new String[] {"I", "[[J", "Ljava/lang/String;", "[Landroid/view/View;", "Z"},
                TransformerUtils.getArgumentSignatures("(I[[JLjava/lang/String;[Landroid/view/View;Z)V"));
        assertArrayEquals(new String[0], TransformerUtils.getArgumentSignatures("()V"));
        // The return type is everything after the closing parenthesis.
        assertEquals("Ljava/io/InputStream;", TransformerUtils.getReturnType("(Ljava/net/URLConnection;)Ljava/io/InputStream;"));
    }
}
