package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implementation of {@link MandatoryMethodSensor} for methods. Not applicable to
 * interface methods */
public class MandatoryMethodSensorImpl extends MethodSensorImpl
                                       implements MandatoryMethodSensor {
  private static final Logger logger = LoggerFactory.getLogger("MandatoryMethodSensorImpl");
  private Method method;

  /**
   * @param method the method that needs to be generated if not overriden by super class
   * @param transformations transformations to be applied to the method node
   */
  public MandatoryMethodSensorImpl(final Method method,
                                   final MethodTransformation... transformations) {
    super(method, transformations);
    this.method = method;
    // Rejected only after super() has run, so the base fields are set but the object never
    // escapes.
    if(method.getDeclaringClass().isInterface())
      throw new IllegalArgumentException("interface methods are not supported with this sensor type");
  }

  @Override
  public MethodNode transformForMissingMethod(ClassNode classNode,
                                              Class<?> clazz,
                                              boolean warningsAsErrors) {
    boolean methodExists = false;
    Class<?> curClass = clazz.getSuperclass();
    // Walks the superclasses from the direct parent up to, but not including, the declaring class.
    // clazz must extend that class, or the loop would reach null.
    while(curClass != method.getDeclaringClass()) {
      try {
        Method superMethod = curClass.getDeclaredMethod(method.getName(),
                                                        method.getParameterTypes());
        // A non-final declaration higher up does not stop the search; only a final one, which
        // can't be overridden, means no method is generated.
        if(Modifier.isFinal(superMethod.getModifiers())) {
          // method can't be overriden as its final
          methodExists = true;
          break;
        }
      } catch(NoSuchMethodException ignored) {
      } catch(Throwable throwable) {
        // in any case fail here as its most likely not supported like 'Illegal class access:
        // 'android/support/design/circularreveal/cardview/CircularRevealCardView'
        // attempting to super class 'android/support/design/widget/MaterialTextAttributes'.
        if(warningsAsErrors)
          throw throwable;

        // do partly skip the class transformation
        logger.info("partly skip class {} with unknown method inheritance {}.{}, {}",
                    clazz.getName(), curClass.getName(), method.getName(), throwable.toString());
        // Returning null makes this look just like the "method exists" case, so the method is not
        // generated.
        return null;
      }
      curClass = curClass.getSuperclass();
    }

    if(!methodExists) {
      // 'virtual method' has not been overriden and needs to be created
      MethodNode methodNode = Utils.generateSyntheticMethod(classNode.superName,
                                                            method,
                                                            method.getName(),
                                                            true);
      // For an instance method slot 0 holds this, so parameters start at slot 1.
      int startParameterIndex = (methodNode.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
      transformMethod(methodNode, startParameterIndex);
      return methodNode;
    } else {
      return null;
    }
  }
}
