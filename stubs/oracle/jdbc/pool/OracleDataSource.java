/*
 * Stand-in for Oracle's driver and the MASTER6 database behind it, which can't be had here: it
 * hands on to PostgreSQL's JDBC driver with the URL, user and password that it was given. It
 * bridges the two drivers in two points: autocommit is off, since a PostgreSQL refcursor lives
 * until its transaction ends, and registerOutParameter's OracleTypes.CURSOR is passed on as
 * Types.REF_CURSOR.
 */
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class OracleDataSource {

  private String url;
  private String user;
  private String password;

  public void setURL(String url) {
    this.url = url;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Connection getConnection() throws SQLException {
    Connection connection = DriverManager.getConnection(url, user, password);
    // Connections come back with autocommit off, unlike Oracle's, which, like any JDBC connection,
    // start in autocommit mode, so work here lasts only if the caller commits.
    connection.setAutoCommit(false);
    return proxy(Connection.class, (p, method, args) -> {
      Object result = invoke(connection, method, args);
      if (!method.getName().equals("prepareCall")) {
        return result;
      }
      return proxy(CallableStatement.class, (q, call, values) -> {
        if (call.getName().equals("registerOutParameter") && Integer.valueOf(OracleTypes.CURSOR).equals(values[1])) {
          values[1] = Types.REF_CURSOR;
        }
        return invoke(result, call, values);
      });
    });
  }

  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(OracleDataSource.class.getClassLoader(), new Class<?>[] {type}, handler));
  }

  private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
