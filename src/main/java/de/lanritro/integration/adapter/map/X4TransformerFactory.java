/*
 * Single-instance enum that builds a JAXP Transformer for an XSLT source; each call asks
 * TransformerFactory.newInstance() for a new factory, so nothing is cached between calls.
 */
package de.lanritro.integration.adapter.map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

public enum X4TransformerFactory {
  INSTANCE;

  public Transformer createTransformer(Source xslt) throws TransformerConfigurationException {
    return TransformerFactory.newInstance().newTransformer(xslt);
  }
}
