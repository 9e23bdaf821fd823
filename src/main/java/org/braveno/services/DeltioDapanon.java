/*
 * Declares one method returning an XmlObject for a username and two int codes.
 */
package org.braveno.services;

import org.apache.xmlbeans.XmlObject;

public interface DeltioDapanon {

	XmlObject buildPlirotitaStatement(String username, int KodikosMis, int KodikosYpoergou);
}
