/*
 * Checks the bidding program end to end. Each test writes an auctions file into a temporary
 * folder, runs SSD in a child JVM per bid, and checks the exit status, the printed output and the
 * saved file. Accepted bids must follow the existing ones, and refused bids must print a message,
 * exit nonzero and leave the file exactly as written.
 */
package ssd;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSDTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * The root stays open here, so a test either closes it directly or appends BIDS, which holds
	 * bob's bid of 50 on p1 and closes it.
	 */
	private static final String AUCTIONS = "<auctions><products>"
		+ "<product id=\"p1\" auctionEnd=\"2099-12-31\"/><product id=\"p2\" auctionEnd=\"2000-01-01\"/>"
		+ "<product id=\"p3\" auctionEnd=\"2099-12-31\"><expired/></product></products>"
		+ "<users><user username=\"ann\"><balance>120</balance></user><user username=\"cid\"><balance>900</balance></user></users>";
	private static final String BIDS = "<bids><product id=\"p1\"><bid user=\"bob\">50</bid></product></bids></auctions>";
	
	private File auctions;
	private String output;
	
	// Runs the program as a user does, in its own JVM, since a refusal ends it.
	private int bid(String user, String product, String amount) throws Exception{
		File bid = folder.newFile();
		// User, product and amount are inserted as given into the bid document.
		Files.writeString(bid.toPath(), "<bidding><user>"+user+"</user><bid product=\""+product+"\">"+amount+"</bid></bidding>");
		// Reusing this JVM's java binary and class path lets the child find ssd.SSD and its
		// handler.
		Process p = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-cp", System.getProperty("java.class.path"),
			"ssd.SSD", auctions.getPath(), bid.getPath()).redirectErrorStream(true).start();
		// Output is read fully before waitFor so the child cannot stall on a full pipe, and it is
		// trimmed for exact comparison.
		output = new String(p.getInputStream().readAllBytes()).trim();
		return p.waitFor();
	}
	
	private void accepted(String user, String product, String amount) throws Exception{
		int status = bid(user, product, amount);
		// Passing the output as the assertion message shows why a bid was refused.
		assertEquals(output, 0, status);
	}
	
	private String saved() throws Exception{
		return Files.readString(auctions.toPath());
	}
	
	@Test
	public void acceptedBidsAreAppendedAndSaved() throws Exception{
		auctions = folder.newFile();
		Files.writeString(auctions.toPath(), AUCTIONS + BIDS);
		// Equal to ann's balance, then equal to the top bid: both allowed.
		accepted("ann", "p1", "120");
		accepted("cid", "p1", "120");
		assertTrue(saved(), saved().endsWith("<bids><product id=\"p1\"><bid user=\"bob\">50</bid><bid user=\"ann\">120</bid><bid user=\"cid\">120</bid></product></bids></auctions>"));
	}
	
	@Test
	public void firstBidCreatesBidsUnderTheRoot() throws Exception{
		auctions = folder.newFile();
		Files.writeString(auctions.toPath(), AUCTIONS + "</auctions>");
		accepted("ann", "p1", "40");
		assertTrue(saved(), saved().endsWith("</users><bids><product id=\"p1\"><bid user=\"ann\">40</bid></product></bids></auctions>"));
	}
	
	@Test
	public void refusedBidsLeaveTheFileUnchanged() throws Exception{
		auctions = folder.newFile();
		Files.writeString(auctions.toPath(), AUCTIONS + BIDS);
		String[][] cases = {
			{"ann", "p1", "40", "Bid to low!"},
			{"ann", "p1", "121", "Bid higher than balance!"},
			{"zed", "p1", "100", "User not found!"},
			{"ann", "p9", "100", "Product not found!"},
			{"ann", "p2", "100", "Auction for Product with id = p2 has ended."},
			{"ann", "p3", "100", "Auction for Product with id = p3 is expired."},
		};
		for (String[] c : cases) {
			assertNotEquals(c[3], 0, bid(c[0], c[1], c[2]));
			assertEquals(c[3], output);
			// Matching the exact original string shows that a refusal wrote nothing.
			assertEquals(AUCTIONS + BIDS, saved());
		}
	}
}
