/*
 * Holds one ownership entry. The element's tag is its role, and its login and access-type
 * attributes are the other two values. FesaMetamodelReader passes all three to buildOwnership.
 */
package cern.fesa.dms.metamodel.xml;

import org.w3c.dom.Element;

public class Ownership
{
   String _role;
   String _loginName;
   String _accessType;

   public Ownership(Element elem)
      throws FesaMetamodelException
   {
      _role=elem.getNodeName();
      _loginName=elem.getAttribute("login");
      _accessType=elem.getAttribute("access-type");
   }

   public String getLoginName()
   {
      return _loginName;
   }

   public String getRole()
   {
      return _role;
   }

   public String getAccessType()
   {
      return _accessType;
   }
}
