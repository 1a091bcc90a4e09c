/*
 * Builds the exit sensor call for a constructor and hands it to
 * TransformerUtils.insertAtMethodExitWithoutExceptionHandling, which decides where the generated
 * instructions go. The call may be preceded by argument loads from an optional provider.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;

import org.objectweb.asm.tree.MethodNode;

/** {@link MethodTransformation} for exit sensor at the end of a constructor. */
public class ExitConstructorTransformation implements MethodTransformation {
  private Method exitSensorMethod;
  private ParameterInstructionProvider exitParamInstrProvider;

  public ExitConstructorTransformation(Method exitSensorMethod,
                                       ParameterInstructionProvider exitParamInstrProvider) {
    this.exitSensorMethod = exitSensorMethod;
    this.exitParamInstrProvider = exitParamInstrProvider;
  }


  @Override
  public void transformMethod(MethodNode methodNode, int startParameterIndex) {
    // The factory lambda captures this call's startParameterIndex, so argument loads skip the this
    // slot when the index is 1.
    TransformerUtils.InstructionFactory factory = instructions -> {
      // With a null provider no loads are added, and only the sensor call itself is emitted.
      if(exitParamInstrProvider != null)
        exitParamInstrProvider.addParameterInstructions(instructions, startParameterIndex);

      // Argument loads are added before the call so they are already on the operand stack when it
      // runs.
      instructions.add(Utils.generateMethodCall(exitSensorMethod));
    };

    TransformerUtils.insertAtMethodExitWithoutExceptionHandling(methodNode, factory);
  }
}
