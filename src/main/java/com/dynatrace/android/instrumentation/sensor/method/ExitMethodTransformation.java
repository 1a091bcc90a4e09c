/*
 * Builds the exit sensor call, preceded by optional argument loads, and passes it to
 * TransformerUtils.insertAtMethodExit. That helper decides where the generated list is placed.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;

import org.objectweb.asm.tree.MethodNode;

/** {@link MethodTransformation} for methods that adds exit method call at all possible exit points. */
public class ExitMethodTransformation implements MethodTransformation {
  private Method exitSensorMethod;
  private ParameterInstructionProvider exitParamInstrProvider;

  public ExitMethodTransformation(Method exitSensorMethod,
                                  ParameterInstructionProvider exitParamInstrProvider) {
    this.exitSensorMethod = exitSensorMethod;
    this.exitParamInstrProvider = exitParamInstrProvider;
  }

  @Override
  public void transformMethod(MethodNode methodNode, int startParameterIndex) {
    TransformerUtils.insertAtMethodExit(methodNode, instructions -> {
      // generateDefaultMethodTransformer passes a null provider here, so the default exit call
      // gets no loaded arguments.
      if(exitParamInstrProvider != null)
        exitParamInstrProvider.addParameterInstructions(instructions, startParameterIndex);

      // The sensor call goes after the loads so that the loaded values become its arguments.
      instructions.add(Utils.generateMethodCall(exitSensorMethod));
    });
  }
}
