/*
 * Applies one bid to an auctions file. The file is parsed into a DOM, and the bid file is streamed
 * through a namespace-aware SAX parser into a BiddingHandler that holds that DOM. The handler's
 * document is then written back over the auctions file.
 */
package ssd;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class SSD {
	
	// Usage: java ssd.SSD auctions.xml bid.xml
	public static void main(String[] args) throws Exception{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]));
		BiddingHandler handler = new BiddingHandler(doc);
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new File(args[1]), handler);
		
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(handler.getDocument()), new StreamResult(new File(args[0])));
	}
	
	// Refuses the bid: nothing is saved.
	public static void exit(String message){
		System.out.println(message);
		// Ending the JVM with status 1 here skips the transform in main, so the auctions file
		// keeps its old content.
		System.exit(1);
	}

}
