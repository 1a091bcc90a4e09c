/*
 * Builds the start sensor call, preceded by optional argument loads, and hands it to
 * TransformerUtils.insertAtMethodStart, which places the generated list.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;

import org.objectweb.asm.tree.MethodNode;

/** {@link MethodTransformation} that adds a start method call at the beginning of the method. */
public class StartMethodTransformation implements MethodTransformation {
  private Method startSensorMethod;
  private ParameterInstructionProvider startParamInstrProvider;

  public StartMethodTransformation(Method startSensorMethod,
                                   ParameterInstructionProvider startParamInstrProvider) {
    this.startSensorMethod = startSensorMethod;
    this.startParamInstrProvider = startParamInstrProvider;
  }


  @Override
  public void transformMethod(MethodNode methodNode, int startParameterIndex) {
    // The lambda captures startParameterIndex and passes it unchanged to the provider.
    TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
      // With a null provider the call is emitted with no arguments loaded.
      if(startParamInstrProvider != null)
        startParamInstrProvider.addParameterInstructions(instructions, startParameterIndex);

      instructions.add(Utils.generateMethodCall(startSensorMethod));
    });
  }
}
