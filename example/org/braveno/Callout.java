/*
 * Runs a static callout method outside the service bus. main finds the method by reflection and
 * builds its argument from the input file's bytes, choosing the wrapper by parameter type. It
 * invokes the method and turns the result back into bytes for the output file. The input wrapper
 * and the output unwrapping are each picked by type, independently of each other.
 */
package org.braveno;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import javax.activation.DataSource;

import org.apache.xmlbeans.XmlBase64Binary;
import org.apache.xmlbeans.XmlObject;

/**
 * Plays the service bus's part: calls a callout, a public static method, by its class and name on
 * a file's content, handed over as the bus hands it, and writes what it returns to a file.
 * Arguments: class, method, output file, and the input file where the method takes one.
 */
public class Callout {

  public static void main(String[] args) throws Exception {
    // getMethods lists only public methods, inherited ones included. With overloads, the first
    // static match found is taken, and its parameter count decides whether an input file is read
    // at all.
    Method callout = Arrays.stream(Class.forName(args[0]).getMethods())
        .filter(m -> m.getName().equals(args[1]) && Modifier.isStatic(m.getModifiers()))
        .findFirst().orElseThrow(() -> new NoSuchMethodException(args[0] + "." + args[1]));
    Object[] input = {};
    // A method with no parameters is invoked with the empty array, so args[3] is never read.
    if (callout.getParameterCount() == 1) {
      byte[] bytes = Files.readAllBytes(Paths.get(args[3]));
      Class<?> type = callout.getParameterTypes()[0];
      if (type == DataSource.class) {
        input = new Object[] {new OSBDataSource(new ByteArrayInputStream(bytes))};
      } else if (type == XmlObject.class) {
        XmlBase64Binary binary = XmlBase64Binary.Factory.newInstance();
        binary.setByteArrayValue(bytes);
        input = new Object[] {binary};
      } else {
        // Any other parameter type is handed the bytes as a Base64 string.
        input = new Object[] {Base64.getEncoder().encodeToString(bytes)};
      }
    }
    Object result = callout.invoke(null, input);
    byte[] output;
    if (result instanceof DataSource) {
      output = ((DataSource) result).getInputStream().readAllBytes();
    } else if (result instanceof byte[]) {
      output = (byte[]) result;
    } else if (result instanceof XmlBase64Binary) {
      output = ((XmlBase64Binary) result).getByteArrayValue();
    } else {
      // Any other result is cast to XmlObject and written as its XML text in UTF-8, so a null
      // result fails here.
      output = ((XmlObject) result).xmlText().getBytes(StandardCharsets.UTF_8);
    }
    Files.write(Paths.get(args[2]), output);
  }
}
