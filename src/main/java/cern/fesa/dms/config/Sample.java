/*
 * Prints the FESA XML root resolved by DMSConfig, as a demonstration.
 */
package cern.fesa.dms.config;

public class Sample
{
    public static void main(String[] args)
    {
        System.out.println("XML ROOT="+DMSConfig.getFesaXMLroot());
    }
}
