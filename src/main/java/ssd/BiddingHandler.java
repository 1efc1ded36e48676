/*
 * Handles one SAX-parsed bid message and applies it to an auctions DOM held in memory. While
 * parsing, it records the product attribute of the first bid element, the text of the last user
 * element and the text of the first bid element. At end of document it checks, in order, that the
 * product exists, that its auction date has not passed, that it has no expired child, that no
 * stored bid for it is higher, and that the user's balance covers the bid. It then appends a new
 * bid element, which the caller reads back through getDocument.
 */
package ssd;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BiddingHandler extends DefaultHandler{
	private static XPath xPath = XPathFactory.newInstance().newXPath();
	private String id = "";
	private String user = "";
	private String bid = "";
	/**
	 * Holds the text gathered since the most recent start tag; endElement reads it as the content
	 * of the element being closed.
	 */
	private String eleText = "";
	private Document auctionsDoc;
	
	public BiddingHandler(Document doc){
		auctionsDoc = doc;
	}
	
	public void characters(char[] text, int start, int length) throws SAXException {
		// SAX may deliver one element's text in several chunks, so the chunks are appended rather
		// than assigned.
		eleText += new String (text, start, length);
	}
	
	
	public Document getDocument(){
		return auctionsDoc;
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException{
		eleText = "";
		// Only the first bid element's product attribute is kept, because later ones fail the
		// empty check.
		if ("bid".equals(localName) && id.equals("")) {
			id = atts.getValue("product");
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException{
		
		try {
			if("user".equals(localName)){
				user = eleText;
			}
			
			// The first bid text wins, while user is overwritten so the last user element wins.
			if("bid".equals(localName) && bid.equals("")){
				bid = eleText;
			}
	    } 
		catch (Exception e) {
		    //Exit
	    	e.printStackTrace();
	    	System.exit(1);
	    }
	}
	
	// Quotes a value as an XPath 1.0 string literal so it cannot alter the expression
	private static String xpathLiteral(String value){
		// A null value becomes the text "null" here.
		String s = String.valueOf(value);
		if(!s.contains("\"")){
			return "\""+s+"\"";
		}
		if(!s.contains("'")){
			return "'"+s+"'";
		}
		// For a"b'c this gives concat("a",'"',"b'c"), since each double quote is split out as its
		// own single-quoted piece.
		return "concat(\""+s.replace("\"", "\",'\"',\"")+"\")";
	}
	
	public void endDocument() throws SAXException{
		try {
			
			XPathExpression xpe = xPath.compile("//products/product[@id = "+xpathLiteral(id)+"]");
					
			Object result = xpe.evaluate(auctionsDoc, XPathConstants.NODESET);
			NodeList productsList = (NodeList) result;
			
			Node product;
			if(productsList.getLength() > 0){
				product = productsList.item(0);
				
				// The date parses as midnight in the default time zone, so the auction counts as
				// ended from the start of its end day.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				// A missing auctionEnd attribute causes a NullPointerException, which the catch at
				// the end prints.
				Date auctionEnd = formatter.parse(product.getAttributes().getNamedItem("auctionEnd").getTextContent());
				if( auctionEnd.before(new Date())){
					SSD.exit("Auction for Product with id = "+id+" has ended.");
				}
				
				NodeList productChildren = product.getChildNodes();
				
				for (int i = 0; i < productChildren.getLength(); i++) {
				    if (productChildren.item(i).getNodeType() == Node.ELEMENT_NODE) {
				        if (productChildren.item(i).getNodeName().equals("expired")) {
				        	SSD.exit("Auction for Product with id = "+id+" is expired.");
				        }

				    }
				}
				
				
			}
			else{
				SSD.exit("Product not found!");
			}
			
			
			xpe = xPath.compile("//bids/product[@id = "+xpathLiteral(id)+"]");
			
			result = xpe.evaluate(auctionsDoc, XPathConstants.NODESET);
			NodeList bidsList = (NodeList) result;
			
			Element productNode;
			// Creates the product entry, and the bids container under the root if there is none,
			// before the bid is validated.
			if(bidsList.getLength() == 0){
				productNode = auctionsDoc.createElement("product");
				productNode.setAttribute("id", id);
				NodeList bidsEleL = auctionsDoc.getElementsByTagName("bids");
				Element bidsEle;
				if(bidsEleL.getLength() == 0){
					bidsEle = auctionsDoc.createElement("bids");
					auctionsDoc.getDocumentElement().appendChild(bidsEle);
				}
				else{
					bidsEle = (Element)bidsEleL.item(0);
				}
				bidsEle.appendChild(productNode);
			}
			else{
				productNode = (Element) bidsList.item(0);
			}
			
			NodeList bids = productNode.getElementsByTagName("bid");
			for (int i = 0; i < bids.getLength(); i++) {
				// Only a strictly higher stored bid rejects, so a bid of 50 against a stored 50
				// passes; non-numeric text throws NumberFormatException.
				if(Integer.parseInt(bids.item(i).getTextContent()) > Integer.parseInt(bid)){
					SSD.exit("Bid to low!");
				}
			}
			
			xpe = xPath.compile("//user[@username="+xpathLiteral(user)+"]/balance");
			
			result = xpe.evaluate(auctionsDoc, XPathConstants.NODE);
			Node balance = (Node) result;
			if(balance != null){
				// A bid equal to the balance is accepted.
				if(Integer.parseInt(balance.getTextContent()) < Integer.parseInt(bid)){
					SSD.exit("Bid higher than balance!");
				}
			}
			else{
				SSD.exit("User not found!");
			}
			
			
			Element bidEle = auctionsDoc.createElement("bid");
			bidEle.setAttribute("user", user);
			bidEle.setTextContent(bid);
			
			productNode.appendChild(bidEle);
			

 		} catch (Exception ex) {
 			// Any exception is only printed, so DOM changes made before it, such as the product
 			// entry added above, remain.
 			System.err.println(ex.getMessage());
 		}
	}

}
