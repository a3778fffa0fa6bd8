/*
 * Links each IDoc control-record header field to an XPath and to the IDocDocument setter that
 * receives the field's text. A caller picks a constant and calls execute with an element. execute
 * selects the nodes matching that constant's XPath relative to the element and hands their text to
 * the constant's setValue override. If a field has no matching node, or only blank text, the IDoc
 * is left unchanged for that field.
 */
package de.lanritro.integration.adapter.sapjco3;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocException;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import org.dom4j.Element;
import org.dom4j.Node;

public enum IDocHeaderFields
{
  
  RecipientPartnerType("X4Mandatory/X4RecipientPartnerType")
  {
    @Override
    public void setValue(final IDocDocument idoc, final String str) throws IDocException
    {
      idoc.setRecipientPartnerType(str);
    }
  },
  RecipientPartnerNumber("X4Mandatory/X4RecipientPartnerNumber")
  {
    @Override
    public void setValue(final IDocDocument idoc, final String str) throws IDocException
    {
      idoc.setRecipientPartnerNumber(str);
    }
  },
  SenderPort("X4Mandatory/X4SenderPort")
  {
    @Override
    public void setValue(final IDocDocument idoc, final String str) throws IDocException
    {
      idoc.setSenderPort(str);
    }
  },
  SenderPartnerType("X4Mandatory/X4SenderPartnerType")
  {
    @Override
    public void setValue(final IDocDocument idoc, final String str) throws IDocException
    {
      idoc.setSenderPartnerType(str);
    }
  },
  SenderPartnerNumber("X4Mandatory/X4SenderPartnerNumber")
  {
    @Override
    public void setValue(final IDocDocument idoc, final String str) throws IDocException
    {
      idoc.setSenderPartnerNumber(str);
    }
  },
  RecipientPort("X4Mandatory/X4RecipientPort")
  {
    @Override
    public void setValue(final IDocDocument idoc, final String str) throws IDocException
    {
      idoc.setRecipientPort(str);
    }
  },
  MessageCode("X4Mandatory/MessageCode")
  {
    @Override
    public void setValue(final IDocDocument idoc, final String str) throws IDocException
    {
      idoc.setMessageCode(str);
    }
  },
  MessageType("X4Mandatory/MessageType/*")
  {
    @Override
    public void setValue(final IDocDocument idoc, final String str) throws IDocException
    {
      idoc.setMessageType(str);
    }
  },
  MessageFunction("X4Mandatory/MessageFunction")
  {
    @Override
    public void setValue(final IDocDocument idoc, final String str) throws IDocException
    {
      idoc.setMessageFunction(str);
    }
  },
  RecipientPartnerFunction("X4Mandatory/X4RecipientPartnerFunction")
  {
    @Override
    public void setValue(final IDocDocument idoc, final String str) throws IDocException
    {
      idoc.setRecipientPartnerFunction(str);
    }
  },
  SenderPartnerFunction("X4Mandatory/X4SenderPartnerFunction")
  {
    @Override
    public void setValue(final IDocDocument idoc, final String str) throws IDocException
    {
      idoc.setSenderPartnerFunction(str);
    }
  };

  
  /**
   * Evaluated relative to the element passed to execute, not to the document root.
   */
  private final String xPath;

  IDocHeaderFields(final String xPath) {
    this.xPath = xPath;
  }
  /**
   * Every selected node with non-blank text is applied, so several matches call the setter once
   * each, in the order DOM4jUtils.selectNodes returns them.
   */
  public void execute(final Element e, final IDocDocument idoc) throws IDocException
  {
    for (Node n : DOM4jUtils.selectNodes(e, xPath))
    {
      // The trim only decides whether the text is blank; the value is passed untrimmed. For
      // example, " A " is set as " A ", while "  " is skipped.
      if (n != null && n.getText() != null && n.getText().trim().length() != 0)
        setValue(idoc, n.getText());
    }
  }
  protected abstract void setValue(final IDocDocument idoc, final String str) throws IDocException;
  
}
