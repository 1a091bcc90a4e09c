/*
 * Inspects the instructions Utils emits for an enum constant and for a call to a reflected method.
 */
package com.dynatrace.android.instrumentation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Comparator;

import org.junit.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;

/** The instructions that Utils generates for calls and constants. */
public class UtilsTest {
    /**
     * Because OWN_BODY has a body, it is an instance of an anonymous subclass, so its class is not
     * Mode itself.
     */
    enum Mode {
        PLAIN, OWN_BODY {
        }
    }

    @Test
    public void enumConstantWithItsOwnBodyIsReadFromItsEnum() {
        InsnList instructions = new InsnList();
        Utils.pushEnumToStack(instructions, Mode.OWN_BODY);
        FieldInsnNode field = (FieldInsnNode) instructions.getFirst();
        // The field is read from the enum that declares the constant, where the static field
        // lives, and not from the subclass.
        assertEquals("com/dynatrace/android/instrumentation/util/UtilsTest$Mode", field.owner);
        assertEquals("Lcom/dynatrace/android/instrumentation/util/UtilsTest$Mode;", field.desc);
    }

    @Test
    public void staticInterfaceMethodIsCalledAsAnInterfaceMethod() throws Exception {
        MethodInsnNode call = Utils.generateMethodCall(Comparator.class.getMethod("naturalOrder"));
        assertEquals(Opcodes.INVOKESTATIC, call.getOpcode());
        // INVOKESTATIC on a static interface method needs the interface flag, or the JVM fails to
        // link the call.
        assertTrue(call.itf);
    }
}
