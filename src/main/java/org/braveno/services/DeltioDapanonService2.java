/*
 * Reads rows for a user and two integer codes from an Oracle stored procedure and turns them into
 * an XML document. getConnection opens a connection from system properties. getDioikPlirotita
 * calls the procedure and maps each cursor row to a DioikPlirotita with a derived 0/1 result.
 * buildPlirotitaStatement writes one child element per row under a namespaced root. The static
 * entry points run this chain either on a local instance with fixed arguments or through a bean
 * looked up over JNDI.
 */
package org.braveno.services;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.jdbc.OracleTypes;
import oracle.jdbc.pool.OracleDataSource;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class DeltioDapanonService2 implements DeltioDapanon {

	/**
	 * Holds one cursor row: the question and category IDs, plus a result flag derived from the
	 * category.
	 */
	class DioikPlirotita {

		int ErotimaID;
		int CategoryID;
		int Result;

		public int getCategoryID() {
			return CategoryID;
		}

		public int setCategoryID(int CategoryID) {
			this.CategoryID = CategoryID;
			return CategoryID;
		}

		public int getErotimaID() {
			return ErotimaID;
		}

		public void setErotimaID(int ErotimaID) {
			this.ErotimaID = ErotimaID;
		}

		public int getResult() {
			return Result;
		}

		public void setResult(int result) {
			this.Result = result;
		}
	}

	/**
	 * Each call builds a new data source from the deltio.db.* system properties and opens a new
	 * connection. Any failure is rethrown unchecked.
	 */
	Connection getConnection() {
		try {
            // Get an instance of OracleDataSource
            OracleDataSource ods = new OracleDataSource();
    
            // Set the URL, user name and password
            ods.setURL(System.getProperty("deltio.db.url"));
			ods.setUser(System.getProperty("deltio.db.user"));
			ods.setPassword(System.getProperty("deltio.db.password"));
			return ods.getConnection();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	List<DioikPlirotita> getDioikPlirotita(String username, int KodikosMis, int KodikosYpoergou)  {
		LinkedList<DioikPlirotita> r = new LinkedList<DioikPlirotita>();
		
		// Try-with-resources closes the statement and then the connection on return or error, so
		// the list is fully filled before they close.
		try (Connection c = getConnection()) {
			try (CallableStatement st = c.prepareCall("{Call Kps6_ergorama_init.DDD_DIOIKHTIKH_INIT(?, ?, ?, ?, ?)}")) {
				st.setString(1, username);
				// The second argument is fixed to "EL". The fifth is an out parameter whose ref
				// cursor is read after execute.
				st.setString(2, "EL");
				st.setInt(3, KodikosMis);
				st.setInt(4, KodikosYpoergou);
				st.registerOutParameter(5, OracleTypes.CURSOR);
				st.execute();
				
				ResultSet rs = ((ResultSet) st.getObject(5));
				
				while (rs.next()) {
					DioikPlirotita dp = new DioikPlirotita();
					dp.setCategoryID(rs.getInt("ID_CATEGORY"));
					dp.setErotimaID(rs.getInt("ID_EROTHMA"));
					// Result is 1 only for category IDs 595, 596 and 607. For example, a row with
					// ID_CATEGORY 600 gets 0.
					if (rs.getInt("ID_CATEGORY") == 595 || rs.getInt("ID_CATEGORY") == 596 || rs.getInt("ID_CATEGORY") == 607) {
						dp.setResult(1);
					} else {
						dp.setResult(0);
					}
					r.add(dp);
				}
				
				// An empty cursor gives an empty list, and the XML root then has no children.
				return r;
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}		        
	}

	XmlObject buildExpenditureStatement() {
		return buildPlirotitaStatement("MASTER6", 5079923, 204037);
	}

	public XmlObject buildPlirotitaStatement(String username, int KodikosMis, int KodikosYpoergou) {
		XmlObject o = XmlObject.Factory.newInstance();
		XmlCursor c = o.newCursor();
		// A fresh cursor sits at the document start. Moving one token places it before the
		// document end, so beginElement creates the root inside the document and leaves the cursor
		// within the root.
		c.toNextToken();
		c.beginElement("DioikhtikhEpalhthefsh");
		c.insertNamespace("ddd", "http://TargetNamespace.com/ddd_PUTPOST_request");

		for (DioikPlirotita dp : getDioikPlirotita(username, KodikosMis, KodikosYpoergou)) {
			// push saves the position inside the root. After the three text elements are inserted
			// in order, pop returns there, so the next row's element follows this one.
			c.push();
			c.beginElement("Kps6MhniaioPlhrothta");
			c.toLastChild();
			c.insertElementWithText("listValueId", String.valueOf(dp.getErotimaID()));
			c.insertElementWithText("result", String.valueOf(dp.getResult()));
			c.insertElementWithText("listCategoryId", String.valueOf(dp.getCategoryID()));
			c.toEndToken();
			c.pop();
		}
		c.dispose();
		return o;
	}

	public static XmlObject initExpenditureStatement() throws NamingException {
		DeltioDapanonService2 srv = new DeltioDapanonService2();
		return srv.buildExpenditureStatement();
	}

	/**
	 * Runs the same builder through the bean bound to this JNDI name, so the query runs wherever
	 * that bean lives. Naming failures become unchecked exceptions.
	 */
	public static XmlObject TestConnection() {
        try {
            InitialContext ic = new InitialContext();
            
            // Look up the remote DeltioDapanon session bean
            DeltioDapanon deltioDapanonService = 
                (DeltioDapanon) ic.lookup("ejb/DeltioDapanonService#org/braveno/services/DeltioDapanonSessionRemote");
			return deltioDapanonService.buildPlirotitaStatement("MASTER6", 5079923, 204037);
        }   
        catch (NamingException e) {
			throw new RuntimeException(e);
        }		
	}

}
