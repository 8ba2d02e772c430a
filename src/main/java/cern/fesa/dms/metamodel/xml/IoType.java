/*
 * Abstract base that parses the IO type of a field or item element. It looks for one type child in
 * a fixed priority order: scalar, array, array2D, custom-type-ref, non-transmissible-scalar,
 * non-transmissible-array, custom-type-array, custom-type-array2D. The first match sets either a
 * primitive type attribute or a custom type name, and its tag becomes the FESA IO type. For array
 * kinds, parseArrayDim fills one or two dimensions. For each dimension, either a constant name or
 * a literal size holds the value. Lookup and parse failures are turned into
 * FesaMetamodelException.
 */
package cern.fesa.dms.metamodel.xml;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;

abstract class IoType
{
   /**
    * Tag of the matched type child, or null when none matched.
    */
   protected String   _fesaIoType;
   protected String   _primitiveDataType;
   protected String   _customDataType;
   /**
    * Two-element arrays indexed by dimension, 0 for the first and 1 for the second.
    */
   protected String[] _constDim; // null for array dimension defined by literal value
   protected int[]    _literalDim; // 0 for array dimension defined by const

   /**
    * Defaults of null and 0 stand for an absent dimension, so scalars and custom types report no
    * constant and size 0 for both.
    */
   private void init()
   {
      _constDim=new String[]{null, null};
      _literalDim=new int[]{0, 0};
   }

   protected IoType(Element elem)
      throws FesaMetamodelException
   {
      init();
      try {
         Element fieldType=null;
         // The first match wins: an element with both scalar and array children is treated as
         // scalar.
         if ((fieldType=(Element)XPathAPI.selectSingleNode(elem, "./scalar"))!=null) {
            _primitiveDataType=fieldType.getAttribute("type");
         }
         else if ((fieldType=(Element)XPathAPI.selectSingleNode(elem, "./array"))!=null) {
            _primitiveDataType=fieldType.getAttribute("type");
            parseArrayDim(fieldType, 1);
         }
         else if ((fieldType=(Element)XPathAPI.selectSingleNode(elem, "./array2D"))!=null) {
            _primitiveDataType=fieldType.getAttribute("type");
            parseArrayDim(fieldType, 2);
         } 
         else if ((fieldType=(Element)XPathAPI.selectSingleNode(elem, "./custom-type-ref"))!=null) {
            _customDataType=fieldType.getAttribute("data-type-name-ref");
         }
         else if ((fieldType=(Element)XPathAPI.selectSingleNode(elem, "./non-transmissible-scalar"))!=null) {
            _primitiveDataType=fieldType.getAttribute("type");
         }
         else if ((fieldType=(Element)XPathAPI.selectSingleNode(elem, "./non-transmissible-array"))!=null) {
            _primitiveDataType=fieldType.getAttribute("type");
            parseArrayDim(fieldType, 1);
         }
         else if ((fieldType=(Element)XPathAPI.selectSingleNode(elem, "./custom-type-array"))!=null) {
            // A custom-type-array with no custom-type-ref child throws a NullPointerException
            // here, which the catch below reports as an incomplete IO type.
            _customDataType=((Element)XPathAPI.selectSingleNode(fieldType, "./custom-type-ref")).getAttribute("data-type-name-ref");
            parseArrayDim(fieldType, 1);
         }
         else if ((fieldType=(Element)XPathAPI.selectSingleNode(elem, "./custom-type-array2D"))!=null) {
            // Like the custom-type-array branch, a missing custom-type-ref child ends up in the
            // NullPointerException catch.
            _customDataType=((Element)XPathAPI.selectSingleNode(fieldType, "./custom-type-ref")).getAttribute("data-type-name-ref");
            parseArrayDim(fieldType, 2);
         }

         // When no type child exists, no exception is raised and every type getter returns null.
         if (fieldType!=null) {
            _fesaIoType=fieldType.getNodeName();
         }
      }
      catch (TransformerException e) {
         throw new FesaMetamodelException(e.getMessage());
      }
      catch (NullPointerException e) {
         throw new FesaMetamodelException("Incomplete IO type of <"+elem.getNodeName()+"> "+elem.getAttribute("name")+" (check the metamodel document)");
      }
   }

   public String getFesaIoType()
   {
      return _fesaIoType;
   }

   public String getPrimitiveDataType()
   {
      return _primitiveDataType;
   }

   public String getCustomDataType()
   {
      return _customDataType;
   }

   public String getConstDim1()
   {
      return _constDim[0];
   }

   public String getConstDim2()
   {
      return _constDim[1];
   }

   public int getLiteralDim1()
   {
      return _literalDim[0];
   }

   public int getLiteralDim2()
   {
      return _literalDim[1];
   }

   /**
    * Row dimsCnt-1 of nodeNames holds the literal tag at i*2 and the constant tag at i*2+1. For
    * dimsCnt=2 and i=1, it tries ./dim2 first, then ./custom-constant-dim2.
    */
   private void parseArrayDim(Element fieldType, int dimsCnt)
      throws FesaMetamodelException
   {
      final String nodeNames[][]={{"./dim", "./custom-constant-dim"},
                                  {"./dim1", "./custom-constant-dim1", "./dim2", "./custom-constant-dim2"}};
      try {
         for (int i=0; i<dimsCnt; i++) {
            Element dim=(Element)XPathAPI.selectSingleNode(fieldType, nodeNames[dimsCnt-1][i*2]);
            if (dim!=null) {
               _constDim[i]=null;
               // Parses with the default-locale NumberFormat, which reads a leading number. For
               // example "12" gives 12 and "3.7" gives 3 after intValue.
               _literalDim[i]=NumberFormat.getInstance().parse(dim.getFirstChild().getNodeValue()).intValue();
            }
            else {
               // If neither a literal nor a constant child exists, the dimension keeps the
               // defaults of null and 0.
               dim=(Element)XPathAPI.selectSingleNode(fieldType, nodeNames[dimsCnt-1][i*2+1]);
               if (dim!=null) {
                  _constDim[i]=dim.getAttribute("constant-name-ref");
                  _literalDim[i]=0;
               }
            }
         }
      }
      catch (ParseException e) {
         throw new FesaMetamodelException("Invalid value of <dim> element: "+e.getMessage());
      }
      catch (TransformerException e) {
         throw new FesaMetamodelException("Can't parse array dimension (check the metamodel document): "+e.getMessage());
      }
   }
}
