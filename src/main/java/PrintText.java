/*
 * Prints a text as one raw job on the print service with the given name: a form feed, seven line
 * feeds and the bytes ESC m are appended, the whole is encoded as UTF-8, and one copy is
 * requested.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PrinterName;

public class PrintText 
{
	public static void imprimir(String txt, String impressora) throws PrintException, IOException 
	{
		String texto = txt + "\f"; 
		
		AttributeSet aset = new HashAttributeSet();
		aset.add(new PrinterName(impressora, null));
		
		
		System.out.println("Imprimindo em: "+impressora);
		
		// Only services whose PrinterName equals the given name match, and the null flavor accepts
		// any document format.
		PrintService[] service = PrintServiceLookup.lookupPrintServices(null, aset);
	
		// avanca o papel e envia ESC m ao final
		InputStream is = new ByteArrayInputStream((texto + "\n\n\n\n\n\n\n" + (char)27 + 'm').getBytes("UTF8"));
		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		pras.add(new Copies(1));
		
		DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
		Doc doc = new SimpleDoc(is, flavor, null);
		// The first match is used; with no match the empty array makes this index throw before any
		// job is created.
		DocPrintJob job = service[0].createPrintJob();
		job.print(doc, pras);
		
		is.close();
		
		
	}
}
