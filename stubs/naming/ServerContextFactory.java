/*
 * Stand-in for the naming service of the application server that serves the remote beans, which
 * can't be had here. jndi.properties names this factory and binds each JNDI name to the class
 * that implements it: lookup creates that class, and a name that nothing binds is not found.
 */
package naming;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class ServerContextFactory implements InitialContextFactory {

  public Context getInitialContext(Hashtable<?, ?> environment) {
    return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class},
        (proxy, method, args) -> {
          // Every Context method but lookup, close among them, throws
          // OperationNotSupportedException in this stub, whereas a server's naming context carries
          // them out.
          if (!method.getName().equals("lookup")) {
            throw new OperationNotSupportedException(method.getName());
          }
          Object bound = environment.get(String.valueOf(args[0]));
          if (bound == null) {
            throw new NameNotFoundException(String.valueOf(args[0]));
          }
          return Class.forName((String) bound).getDeclaredConstructor().newInstance();
        });
  }
}
