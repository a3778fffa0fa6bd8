/*
 * Stand-in for SAP JCo 2 (com.sap.mw.jco), which needs SAP's native library: the members that
 * the adapters call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.mw.jco;

public interface IFunctionTemplate {
  JCO.Function getFunction();
}
