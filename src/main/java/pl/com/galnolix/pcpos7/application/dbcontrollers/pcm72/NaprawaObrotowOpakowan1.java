/*
 * A Swing window repairs documents in two steps, using one database session for the central store
 * (config section ExchangeEngine) and one for the local store (config section LocalDatabase). In
 * step 1, scanDocuments collects active type-1 documents from a fixed start date that have items
 * of products with Stawka 0, finds each one's linked invoice and type-5 linked document, and drops
 * those not after the closing date. repairDocuments then copies each document's status-0 items
 * into the invoice and linked document, raises their totals, deletes the items from the source and
 * lowers its totals, all in one transaction. In step 2, loadVerificationList lists local type-31
 * receipts without an external id whose item sum disagrees with their payments. The step1Done flag
 * decides which text the list panel shows, and packagingDocs must be filled by scanDocuments
 * before repairDocuments runs.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import pl.com.galnolix.pos72db.PosDocument;
import pl.com.galnolix.pos72db.ReceiptDocumentLink;
import pl.com.galnolix.pos72db.ReceiptItem;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.Attribute;
import unnamed.ConfigKey;
import unnamed.ConfigParamException;
import unnamed.ConfigReader;
import unnamed.DataAccessException;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DatabaseException;
import unnamed.DbConnection;
import unnamed.Document;
import unnamed.DocumentItem;
import unnamed.DocumentLink;
import unnamed.InvoiceLinker;
import unnamed.ItemPrintCleaner;
import unnamed.ItemStatusReader;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;

/**
 * Narzedzie odnajduje dokumenty obrotu opakowaniami, weryfikuje czy obrot opakowaniami
 * jest przypisany do faktury i przenosi pozycje bedace obrotem opakowaniami
 * do powiazanej faktury i WZ, a nastepnie usuwa je z dokumentu obrotu opakowaniami
 */
public class NaprawaObrotowOpakowan1 extends JFrame {

	/**
	 * Used both as the window size and as the size that centerWindow subtracts from the screen
	 * size.
	 */
	private static final Dimension WINDOW_SIZE = new Dimension(800, 550); 	
	
    /**
     * Created in this order by the constructor: configLoader first, then logger, because the
     * database init methods read the config and log through the logger in their catch blocks.
     */
    ConfigLoader configLoader = null;
    AppLogger logger = null;
    /**
     * Stays null until filterByClosingDate parses the closing-period parameter; it is left
     * unchanged if that read fails.
     */
    private DateSource closingDate = null;
    private PcmDbSession pcmSession = null;
    	
    /**
     * The start button's label is changed by enableNextStep, so the same button serves for both
     * steps.
     */
    JButton startButton = null;
    /**
     * Set only by enableNextStep; it switches refreshList and showStepText to the step-2 text and
     * lets repairDocuments close the central session in its finally block.
     */
    boolean step1Done = false;
    
    /**
     * Built in buildGui; every method that rebuilds the list clears this panel with removeAll
     * first, so repeated calls do not stack labels.
     */
    private JPanel listPanel = null;
    JLabel infoLabel = null;
    JButton exitButton = null;
    JButton skipButton = null;
    
    // Stale
    private final String docTypeWz = "WZ";
    /**
     * These labels appear only in log lines, except verificationTitle, which also replaces the
     * info label text in step 2.
     */
    private final String docTypeInvoice = "Faktura";
    private final String packagingLabel = "Obrot opakowaniami";
    private final String verificationTitle = "Lista dokumentów do weryfikacji w programie PC-Market";
    
    /**
     * Null until scanDocuments assigns it; repairDocuments iterates it, so scanDocuments has to
     * run first.
     */
    List<Document> packagingDocs;
    /**
     * Filled by scanDocuments with the linked invoices, linked documents and the source documents
     * themselves; it can hold the same invoice more than once when several source documents point
     * to it. filterByClosingDate replaces it with only the documents after the closing date.
     */
    List<Document> linkedDocs = new ArrayList<Document>();
    /**
     * Receives every document not after the closing date; it is never cleared, so a second scan
     * appends to it.
     */
    List<Document> beforeClosingDocs  = new ArrayList<Document>();
    
    /**
     * loadVerificationList appends to this list with addAll and never clears it.
     */
    private List<ReceiptRecord> receiptRecords = new ArrayList<ReceiptRecord>();
    /**
     * Connected in initPosDb and closed in the finally block of queryReceiptRecords.
     */
    private PosDbSession posSession = null;
    /**
     * repairDocuments adds the invoice id, the linked document id and the source document's
     * toString() for each document it processes.
     */
    private HashSet<String> processedIds = new HashSet<String>();
    
	/**
	 * Exactly one argument, the configuration file path, is required; otherwise only a message is
	 * printed. Any Throwable from building the window is printed rather than rethrown.
	 */
	public static void main(String[] args)  {
        try {
            if (args.length == 1)
            {
            	new NaprawaObrotowOpakowan1(args[0]);
            } else 
            {
            	System.out.println("Oczekiwany parametr z nazwą pliku konfiguracyjnego");
            }
        } catch (Throwable t)
        {
            t.printStackTrace();
        }
	}
	
    /**
     * Reads five keys from the LocalDatabase section; the UserName value goes into the driverType
     * argument and MaxCursors into maxAge. A missing key is logged as SEVERE and rethrown wrapped,
     * which stops the constructor before the window exists.
     */
    private void initPosDb() throws Exception {
        try
        {
            String drivers = configLoader.getConfig().getString("LocalDatabase", "Drivers");
            String dbPath = configLoader.getConfig().getString("LocalDatabase", "ConnectString");
            String connectString =  dbPath;
            String serialNo = configLoader.getConfig().getString("LocalDatabase", "SerialNo");
            String driverType = configLoader.getConfig().getString("LocalDatabase", "UserName");
            int maxAge = configLoader.getConfig().getInt("LocalDatabase", "MaxCursors");
            
            posSession = new PosDbSession(this, drivers, connectString, serialNo, driverType, maxAge);
            
            posSession.connect();
        } catch (ConfigParamException cpex)
        {
        	String message = "[PcPosDb] Brak parametru w pliku konfiguracyjnym";
        	logger.getLogger().log(Level.SEVERE, message, cpex);
            throw new Exception(message, cpex);
        }
    }	
	
	/**
	 * The order matters: the config must load before anything reads it, the logger must exist
	 * before the init methods log errors, and the window is built only after both database
	 * connections succeed.
	 */
	private NaprawaObrotowOpakowan1(String configFile) throws Exception 
	{
		loadConfig(configFile);
		initLogger();
		initPcmDb();
		initPosDb();
		initWindow();
	}
	
    private void loadConfig(String configFile) throws Exception
    {
        configLoader = new ConfigLoader(this, configFile);
    }	

    private void initLogger() throws Exception
    {
        logger = new AppLogger(this);
    }
    
    /**
     * Same five keys as initPosDb, but read from the ExchangeEngine section; a missing key aborts
     * startup the same way.
     */
    private void initPcmDb() throws Exception
    {
        try
        {
            String section = "ExchangeEngine";
            
            String drivers = configLoader.getConfig().getString(section, "Drivers");
            String dbPath = configLoader.getConfig().getString(section, "ConnectString");
            String connectString =  dbPath;
            String serialNo = configLoader.getConfig().getString(section, "SerialNo");
            String driverType = configLoader.getConfig().getString(section, "UserName");
            int maxAge = configLoader.getConfig().getInt(section, "MaxCursors");
            
            pcmSession = new PcmDbSession(this, drivers, connectString, serialNo, driverType, maxAge);
            
            pcmSession.connect();
        } catch (ConfigParamException cpex)
        {
        	String message = "[PcmDB] Brak parametru w pliku konfiguracyjnym";
        	logger.getLogger().log(Level.SEVERE, message, cpex);
            throw new Exception(message, cpex);
        }
    }	
    
	/**
	 * The frame is made visible before buildGui adds its content; buildGui then calls pack, which
	 * resizes the window to the preferred size of the content. Closing the window ends the JVM.
	 */
	private void initWindow()
	{
		setSize(new Dimension(WINDOW_SIZE.width, WINDOW_SIZE.height));
		setPreferredSize(new Dimension (WINDOW_SIZE.width, WINDOW_SIZE.height));
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setTitle("NORTHWIND - Program Naprawczy POS - VAT 0%");
		setResizable(true);
		centerWindow();
		setEnabled(true);
		setVisible(true);
		buildGui();
		logger.getLogger().log(Level.INFO, "[Gui] Start gui");
	}

	/**
	 * The window is placed so that equal space is left on both sides. For example, a 1920x1080
	 * screen gives ((1920-800)/2, (1080-550)/2) = (560, 265). A screen smaller than 800x550 gives
	 * negative coordinates.
	 */
	private void centerWindow()
	{
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int smallWidth = screenSize.width - WINDOW_SIZE.width;
		int smallHeight = screenSize.height - WINDOW_SIZE.height;
		setLocation(smallWidth / 2, smallHeight / 2); 
	}

	/**
	 * Before step 1 finishes, one label (id and number) is shown for each entry of linkedDocs.
	 * After it, a header plus one label per receipt record is shown, using
	 * ReceiptRecord.toString(). Each entry is followed by a blank spacer label.
	 */
	final void refreshList()
	{
		listPanel.removeAll();
		if (!step1Done)
		{
			if (linkedDocs != null)
			{
				if (listPanel != null)
				{
					for (Document doc : linkedDocs)
					{
						JLabel docLabel = new JLabel("DokId: " + doc.getId() 
								+ ", Nr dokumentu: " + doc.getNumber());
						listPanel.add( docLabel );
						
						JLabel spaceLabel = new JLabel(" ");
						listPanel.add( spaceLabel );
					}					
					
				}
			}
		} else
		{
			infoLabel.setText(verificationTitle);
			
			// An empty list gets a single notice label; the loop below then adds nothing.
			if (receiptRecords.size() == 0)
			{
				JLabel spaceLabel = new JLabel("Brak dokumentów do weryfikacji");
				listPanel.add( spaceLabel );					
			} else
			{
				JLabel spaceLabel = new JLabel(" ");
				listPanel.add( spaceLabel );

				spaceLabel = new JLabel("   Lista zawiera faktury, które nie zostały wyeksportowane do PC-Market. ");
				listPanel.add( spaceLabel );

				spaceLabel = new JLabel("   Zgodnie z poniższą listą należy edytować w programie PC-Market dokumenty WZ ");
				listPanel.add( spaceLabel );

				spaceLabel = new JLabel("   i na ich podstawie wystawić faktury z odpowiednim numerem dokumentu odczytanym z poniższej listy. ");
				listPanel.add( spaceLabel );
								
				spaceLabel = new JLabel(" ");
				listPanel.add( spaceLabel );
				
				spaceLabel = new JLabel("   UWAGA: Poniższa list zawiera jedynie dokumenty z bazy lokalnej, ");
				listPanel.add( spaceLabel );
				
				spaceLabel = new JLabel("   dlatego ten etap należy powtórzyć oddzielnie na każdym stanowisku PC-POS.");
				listPanel.add( spaceLabel );
				
				spaceLabel = new JLabel(" ");
				listPanel.add( spaceLabel );				
				
				spaceLabel = new JLabel("======================================================================================================");
				listPanel.add( spaceLabel );
				
				spaceLabel = new JLabel(" ");
				listPanel.add( spaceLabel );					
			}
			
			for(ReceiptRecord receiptRecord : receiptRecords)
			{
				JLabel docLabel = new JLabel( receiptRecord.toString() );
				listPanel.add( docLabel );

				JLabel spaceLabel = new JLabel(" ");
				listPanel.add( spaceLabel );
			}
		}
		
		// After removeAll and add, Swing needs revalidate to lay out the new labels and repaint to
		// draw them.
		listPanel. repaint();
		listPanel. revalidate();			
		
		listPanel. repaint();
		listPanel. revalidate();
	}
	
	/**
	 * Lays out the info label at the top, the buttons at the bottom and the scrollable list in the
	 * centre. Each listener gets this frame. It ends with showStepText, so the step-1 introduction
	 * is visible before any button is pressed.
	 */
	private void buildGui()
	{
		Container contentPane = getContentPane();
		contentPane.setLayout(new FlowLayout());
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		
		JPanel panel = new JPanel();
		infoLabel = new JLabel ("W celu rozpoczęcia kliknij przycisk Rozpocznij krok 1");
		panel.add(infoLabel);
		
		JPanel buttonsPanel = new JPanel();
		// Buttons are centred with 30-pixel horizontal and 15-pixel vertical gaps.
		int flowLayout = FlowLayout.CENTER; 
		int horizontalGap = 30;
		int verticalGap = 15;
		buttonsPanel.setLayout(new FlowLayout(flowLayout, horizontalGap, verticalGap));
		
		listPanel = new JPanel();
		listPanel.setLayout (new BoxLayout (listPanel, BoxLayout.Y_AXIS));

		startButton = new JButton ("Rozpocznij krok 1");
		startButton.addActionListener ( new StartStepListener(this) );
		skipButton = new JButton("Pomiń krok 1");
		skipButton.addActionListener(new SkipStepListener(this));
		exitButton = new JButton ("Wyjście");
		exitButton.addActionListener (new ExitListener(this));
		
		buttonsPanel.add(startButton);
		buttonsPanel.add(exitButton);
		buttonsPanel.add(skipButton);

		mainPanel.add(panel, BorderLayout.NORTH);
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		JScrollPane scrollPane = new JScrollPane (listPanel);
		Dimension d = new Dimension(770, 420);
		scrollPane.setPreferredSize(d);	
		// Widens the vertical scroll bar to 40 pixels; the zero height is left for the layout to
		// decide.
		scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(40, 0));
		
		mainPanel.add(scrollPane, BorderLayout.CENTER);
		
		contentPane.add(mainPanel);
		pack();
		showStepText();
	}
	
	/**
	 * One transaction wraps all documents: a failure anywhere rolls back the changes to every
	 * document, including those already handled. For each document, the invoice id is looked up,
	 * the invoice and the linked type-5 document are loaded, the status-0 items are picked out,
	 * and then copy, delete and total adjustment run in the order below.
	 */
	final void repairDocuments()
	{
        try
        {
        	pcmSession.beginTransaction();

        	for(int i = 0; i < packagingDocs.size(); i++)
        	{
        		// sumIlosc sums the net values of the moved items and expected sums stock price
        		// times quantity. For example, items with net 10.00 and 5.50, at stock price 4 x 2
        		// and 3 x 1, give sumIlosc 15.50 and expected 11.00.
        		Amount sumIlosc = AmountFactory.create(0);
        		Amount expected = AmountFactory.create(0);
        		
        		Document doc = packagingDocs.get(i);
        		
        		Document invoice = null;
        		Integer InvoiceId = null;

        	    try
        		{
        			// A lookup that throws is treated like a null result: the document is logged
        			// and skipped, and the transaction continues.
        			InvoiceId = InvoiceLinker.findInvoiceId(doc.getId(), pcmSession.getConnection(), false);
        		} catch (Exception e)
        		{
        			logger.getLogger().log(Level.INFO, "Nie znaleziono powiązanej faktury do dokumentu obrotu opakowań z ID: " + doc.getId() + ". Operacje naprawy na tym dokumencie nie będą wykonane.");
        			continue;
        		}
        		
        		if (InvoiceId == null)
        		{
        			logger.getLogger().log(Level.INFO, "Nie znaleziono powiązanej faktury do dokumentu obrotu opakowań z ID: " + doc.getId() + ". Operacje naprawy na tym dokumencie nie będą wykonane.");
        			continue;
        		}
        		
        		logger.getLogger().log(Level.INFO, "Znaleziono powiazana fakture do dokumentu obrotu opakowań z ID: " + doc.getId() + ". DokId faktury: " + InvoiceId);
        		
        		invoice = Document.load(InvoiceId, pcmSession.getConnection(), false);
        		Document WZDocument = findWzDocument(pcmSession.getConnection(), InvoiceId);
        		
        		ArrayList<DocumentItem> items = DocumentItem.loadForDocument(doc.getId(), pcmSession.getConnection(), false);

        		ArrayList<DocumentItem> itemsToMove = new ArrayList<DocumentItem>();
        		
        		// SUMUJE I PRZENOSI TYLKO POZYCJE O STATUSIE 0
        		for (DocumentItem item : items) 
        		{
        		    // Each item's product status is read from the database; only items whose
        		    // status is 0 are moved and summed, and the others stay on the source
        		    // document.
        		    if (ItemStatusReader.read(pcmSession.getConnection(), item.getProductId(), false, false).getStatus().intValue() == 0) 
        		    {
        		    	itemsToMove.add(item);
            			sumIlosc = sumIlosc.add(item.getValue().getNet());
            			expected = expected.add(item.getStockPrice().multiply(item.getQuantity()));
        		    } 
        		}

                // Copies are inserted before the originals are deleted, because copyItemText reads
                // the source document's attribute rows by item order, and deleteAndRenumberItems
                // removes those rows.
                moveItemsToInvoice(pcmSession.getConnection(), sumIlosc, expected, doc, InvoiceId, invoice, itemsToMove);
                moveItemsToWz(pcmSession.getConnection(), sumIlosc, expected, WZDocument, itemsToMove, doc.getId());
                
                // KASOWANIE DODATKOWYCH TEKSTÓW, WPISÓW Z RozPrtMag I POZYCJI ORAZ PRZENUMEROWANIE POZOSTAŁYCH POZYCJI
                deleteAndRenumberItems(pcmSession.getConnection(), itemsToMove, doc.getId());
                // The source document's totals drop by exactly the net sum that the invoice and
                // the linked document gained.
                addAmountsToPackaging(pcmSession.getConnection(), sumIlosc.negate(), doc);
                
                processedIds.add(invoice.getId().toString());
                if (WZDocument != null)
                {
                	processedIds.add(WZDocument.getId().toString());
                }
                processedIds.add(doc.toString());
        	}
        	
        	// Commit happens once, after every document has been processed.
        	pcmSession.commit();
            
            // The success message depends only on whether packagingDocs is non-empty; documents
            // skipped for lack of an invoice still count towards it.
            if (packagingDocs.size() >  0)
            {
            	infoLabel.setText("Lista poprawionych dokumentów:");
            	JOptionPane.showMessageDialog(null, "Wszystkie dokumenty zamieszczone na liście zostały poprawione.");
            } else
            {
                JOptionPane.showMessageDialog(null, "Nie znaleziono niepoprawnych dokumentów kwalifikujących się do automatycznej naprawy.");
            }
            
            // Sets step1Done, so the finally block below closes the central session.
            enableNextStep();
            
        } catch (Exception e)
        {
        	// A rollback failure is swallowed; the finally block still logs the original exception
        	// and shows the error dialog.
        	try {
				pcmSession.rollback();
			} catch (Exception e1) {
			} finally 
			{
	        	String message = "Błąd!! Zajrzyj do logu ([folder instalacyjny PC-POS]/log/NORTHWIND - Program Naprawczy POS - VAT 0%)";
	        	logger.getLogger().log(Level.WARNING, message);
	        	logger.getLogger().log(Level.WARNING, e.getMessage(), e);
	        	JOptionPane.showMessageDialog(null, message);
			}
        } finally {
        	// The PCM session is closed once step 1 has succeeded. After an error it stays open, so
        	// step 1 can be started again.
        	if (step1Done) pcmSession.close();
        }
	}
	
	/**
	 * Changes the start button's label, hides the skip button and marks step 1 as done; the next
	 * refreshList or showStepText call then shows the step-2 content.
	 */
	final void enableNextStep()
	{
		startButton.setText("Przejdź do następnego kroku");
        startButton. repaint();
        startButton. revalidate();
        skipButton.setVisible(false);
        step1Done = true;
	}
	
	/**
	 * Fetches the local receipt records, logs each one and then calls refreshList, which clears
	 * the panel and draws the final list. refreshList also runs after an error, so the panel is
	 * redrawn from whatever records are present.
	 */
	final void loadVerificationList()
	{
        try {
        	listPanel.removeAll();
        	receiptRecords.addAll(queryReceiptRecords());

            logger.getLogger().log(Level.INFO, "==================================================================");
            logger.getLogger().log(Level.INFO, "==================================================================");
            logger.getLogger().log(Level.INFO, verificationTitle);
            
            if (receiptRecords.size() == 0)
            {
            	JLabel spaceLabel = new JLabel("Brak dokumentów do weryfikacji");
            	listPanel.add( spaceLabel );		
            } 
            
            for(ReceiptRecord receiptRecord : receiptRecords)
            {
            	 logger.getLogger().log(Level.INFO, receiptRecord.toString());
            }
            
        } catch (Exception e)
        {
        	logger.getLogger().log(Level.WARNING, "Krok 2 -> Błąd podczas odczytu dokumentów do ręcznej poprawy w PCM.");
        	
        	String message = "Błąd!! Zajrzyj do logu ([folder instalacyjny PC-POS]/log/NORTHWIND - Program Naprawczy POS - VAT 0%)";
        	logger.getLogger().log(Level.WARNING, message);
        	logger.getLogger().log(Level.WARNING, e.getMessage(), e);
        	JOptionPane.showMessageDialog(null, message);
        } 
        refreshList();
	}

	/**
	 * Static introduction text for the current step, chosen by step1Done; buildGui calls it once
	 * at startup.
	 */
	final void showStepText()
	{
		listPanel.removeAll();
		if (!step1Done)
		{
        	JLabel spaceLabel = new JLabel(" ");
        	listPanel.add( spaceLabel );

        	spaceLabel = new JLabel("   Narzędzie na podstawie faktur VAT zlokalizuje dokumenty obrotu opakowaniami");
        	listPanel.add( spaceLabel );

        	spaceLabel = new JLabel("   i na ich bazie skoryguje dokumenty faktur VAT oraz WZ.");
        	listPanel.add( spaceLabel );
        	
        	spaceLabel = new JLabel(" ");
        	listPanel.add( spaceLabel );

        	spaceLabel = new JLabel(" ");
        	listPanel.add( spaceLabel );
			
			spaceLabel = new JLabel(" ");
			listPanel.add( spaceLabel );

			spaceLabel = new JLabel("   UWAGA: Jeżeli krok 1 był już wykonany na dowolnym stanowisku PC-POS,");
			listPanel.add( spaceLabel );
			
			spaceLabel = new JLabel("   można go pominąć przy pomocy przycisku POMIŃ KROK 1.");
			listPanel.add( spaceLabel );
		} else
		{
        	JLabel spaceLabel = new JLabel(" ");
        	listPanel.add( spaceLabel );

        	spaceLabel = new JLabel("   W kolejnym kroku narzędzie zlokalizuje dokumenty Faktur VAT, które nie zostały wyeksportowane do PC-Market.");
        	listPanel.add( spaceLabel );
			
			spaceLabel = new JLabel(" ");
			listPanel.add( spaceLabel );

			spaceLabel = new JLabel("   Zgodnie z wczytaną listą należy edytować w programie PC-Market dokumenty WZ  ");
			listPanel.add( spaceLabel );

			spaceLabel = new JLabel("   i na ich podstawie wystawić faktury z odpowiednim numerem dokumentu odczytanym z poniższej listy.  ");
			listPanel.add( spaceLabel );

			spaceLabel = new JLabel(" ");
			listPanel.add( spaceLabel );
						
			spaceLabel = new JLabel(" ");
			listPanel.add( spaceLabel );
			
			spaceLabel = new JLabel(" ");
			listPanel.add( spaceLabel );

			spaceLabel = new JLabel("   UWAGA: Poniższa list zawiera jedynie dokumenty z bazy lokalnej,");
			listPanel.add( spaceLabel );
			
			spaceLabel = new JLabel("   dlatego ten etap należy powtórzyć oddzielnie na każdym stanowisku PC-POS.");
			listPanel.add( spaceLabel );			
		}
		
		listPanel. repaint();
		listPanel. revalidate();
		
		listPanel. repaint();
		listPanel. revalidate();
	}
	
    /**
     * Loads the invoice's document links and then loads each linked document in the order of the
     * link list. The first one whose type is 5 is logged as the WZ and returned. The result is
     * null when the link list is null or no linked document has type 5.
     */
    public Document findWzDocument(DbConnection connection, Integer invoiceId) throws DatabaseException {
    	
    	Document wzDoc = null; 
    	
    	ArrayList<DocumentLink> links = DocumentLink.loadForDocument(invoiceId, connection, false );
    
    	if (links == null)
    	{
    		return wzDoc;
    	}
    	
    	// zwracany jest pierwszy powiazany dokument typu WZ
    	for (DocumentLink link : links) {
    	    Document doc = Document.load(link.getLinkedDocId(), connection, false);
		    if (doc.getType() != 5)
		    {
		    	continue;
	    	} else
	    	{
	    		wzDoc = doc;
	    		logger.getLogger().log(Level.INFO, "Znaleziono powiazany dokument WZ do dokumentu faktury: " + invoiceId + ". DokId WZ: " + wzDoc.getId());
	    		break;
	    	}
    	}
    	
    	return wzDoc;
    }      
     
    /**
     * For each moved item, its attribute texts, print rows and the item itself are deleted by
     * document id and order. The remaining items of docId are then reloaded and their positions
     * set to 1..n, saving only the ones that change. For example, positions 1,2,3,4 with 2 deleted
     * become 1,2,3, and only two saves happen. The reload uses pcmSession's connection, which
     * repairDocuments also passes in as connection.
     */
    public void deleteAndRenumberItems(DbConnection connection, ArrayList<DocumentItem> items, int docId)
            throws Exception {
        for (DocumentItem item : items) {
            // usuwanie tekstów dodatkowych
            Attribute.deleteForItem(connection, item.getDocId(), item.getOrder(), false);
            logger.getLogger().log(Level.INFO, "Usunięto dodatkowe teksty do pozycji, kolejnosc: " + item.getOrder() + ", dot. dokumentu o DokId=" + item.getDocId());
            
           // usuwanie wpisów z RozPrtMag
            ItemPrintCleaner.deleteForItem(connection, item.getDocId(), item.getOrder(), false);
            logger.getLogger().log(Level.INFO, "Usunięto wpisy z tabeli RozPrtMag do pozycji, kolejnosc: " + item.getOrder() + ", dot. dokumentu o DokId=" + item.getDocId());
            
            // usuwanie pozycji
            DocumentItem.delete(connection, item.getDocId(), item.getOrder(), false);
            logger.getLogger().log(Level.INFO, "Usunięto pozycję, kolejnosc: " + item.getOrder() + ", dot. dokumentu o DokId=" + item.getDocId());
        }

        // przenumerowanie pozostałych pozycji
        ArrayList<DocumentItem> remainingItems = DocumentItem.loadForDocument(docId, pcmSession.getConnection(), false);
        
        int nextItemNumber = 1;
        for (DocumentItem remainingItem : remainingItems) {
            int currentOrder = remainingItem.getPosition();
            if (currentOrder != nextItemNumber) {
            	remainingItem.setPosition(nextItemNumber);
            	remainingItem.save(true, connection, false);
                logger.getLogger().log(Level.INFO, "DokId= " + remainingItem.getDocId() + "Zaktualizowano pozycję, kolejnosc: " + remainingItem.getOrder() + ", zmiana numeru pozycji z: " + currentOrder
                        + " na: " + nextItemNumber + ".");
            }
            nextItemNumber++;
        } 
    }
    
    /**
     * Only Netto, NettoDet and Razem are changed. repairDocuments passes a negated sum, so a Netto
     * of 100.00 with 15.50 moved becomes 84.50.
     */
    public void addAmountsToPackaging(DbConnection connection, Amount amountToAdd, Document document) throws DatabaseException{
        Amount Netto = document.getNetto();
        document.setNetto(Netto.add(amountToAdd));
        logAmountChange(document.getId(), packagingLabel, "Netto", Netto, document.getNetto());

        Amount NettoDet = document.getNettoDet();
        document.setNettoDet(NettoDet.add(amountToAdd));
        logAmountChange(document.getId(), packagingLabel,"NettoDet", NettoDet, document.getNettoDet());
        
        Amount Razem = document.getRazem();
        document.setRazem(Razem.add(amountToAdd));
        logAmountChange(document.getId(), packagingLabel, "Razem", Razem, document.getRazem());
        
        document.save(true, connection, false);
        logger.getLogger().log(Level.INFO, "Zapis zaktualizowanego dokumentu obrotu opakowań w bazie danych. DokId: " + document.getId());
    }
    
    /**
     * Copies each moved item onto the invoice after its current last item; the invoice must
     * already have at least one item, or get(size-1) throws and repairDocuments rolls everything
     * back. The invoice totals are then raised and the invoice is saved.
     */
    public void moveItemsToInvoice(DbConnection connection, Amount amountToAdd, Amount expected, Document document, Integer invoiceId, Document invoice, ArrayList<DocumentItem> itemsToMove) throws DatabaseException {
    	
        // DODANIE PRZENOSZONYCH POZYCJI DO FAKTURY
        ArrayList<DocumentItem> itemsInvoice = DocumentItem.loadForDocument(invoiceId.intValue(), connection, false);        
        DocumentItem lastDocumentItem = itemsInvoice.get(itemsInvoice.size() - 1);

        for (int i = 0; i < itemsToMove.size(); i++) {
            // Each copy starts from the source item's data and takes its warehouse from the
            // invoice's last item. Only the second setNetPrice call takes effect, so the price
            // becomes the copied item's own net value. The base quantity is set to the quantity
            // and the discount is set to zero.
            DocumentItem newItem = new DocumentItem(itemsToMove.get(i).getData(false));

            newItem.setWarehouseId(lastDocumentItem.getWarehouseId());
            newItem.setNetPrice(lastDocumentItem.getNetPrice());
            newItem.setBaseQuantity(newItem.getQuantity());
            newItem.setDiscount(AmountFactory.create(0));
            newItem.setNetPrice(newItem.getValue().getNet());
            newItem.setDocId(invoiceId.intValue());
            // New positions continue after the last one: a last position of 7 with three moved
            // items gives 8, 9, 10.
            newItem.setPosition(lastDocumentItem.getPosition() + i + 1);
   
            newItem.insert(connection, logger.getLogger());

            logger.getLogger().log(Level.INFO, "Przeniesiono pozycję(Kolejnosc oryginalna: " + itemsToMove.get(i).getOrder() + ", Kolejnosc po zmianach: " + newItem.getOrder() + ") z dokumentu obrotu opakowań do faktury(ID: " + invoiceId + ")");
        
            // Runs after the insert so that newItem's order can be used as the target order of the
            // copied texts.
            copyItemText(connection, document, invoiceId, itemsToMove.get(i), newItem);
        }
         
        // DOKUMENT FAKTURY
        	
        Amount Netto = invoice.getNetto();
        // Netto, NettoDet, Razem and DoZaplaty each grow by the net sum, while NettoMag grows by
        // the stock-value sum expected.
        invoice.setNetto(Netto.add(amountToAdd));
        logAmountChange(invoiceId, docTypeInvoice, "Netto", Netto, invoice.getNetto());

        Amount NettoDet = invoice.getNettoDet();
        invoice.setNettoDet(NettoDet.add(amountToAdd));
        logAmountChange(invoiceId, docTypeInvoice, "NettoDet", NettoDet, invoice.getNettoDet());
        
        Amount NettoMag = invoice.getNettoMag();
        invoice.setNettoMag(NettoMag.add(expected));
        logAmountChange(invoiceId, docTypeInvoice, "NettoMag", NettoMag, invoice.getNettoMag());

        Amount Razem = invoice.getRazem();
        invoice.setRazem(Razem.add(amountToAdd));
        logAmountChange(invoiceId, docTypeInvoice, "Razem", Razem, invoice.getRazem());
        
        Amount DoZaplaty = invoice.getDoZaplaty();
        invoice.setDoZaplaty(DoZaplaty.add(amountToAdd));
        logAmountChange(invoiceId, docTypeInvoice, "DoZaplaty", DoZaplaty, invoice.getDoZaplaty());
        
        Amount Zaplacono = invoice.getZaplacono();
        // Zaplacono is set to the new DoZaplaty, so the invoice reads as fully paid. For example,
        // DoZaplaty 200.00 plus 15.50 gives 215.50 for both fields. The change is logged only when
        // DoZaplaty actually changed, that is, when the net sum is not zero.
        invoice.setZaplacono(invoice.getDoZaplaty());
        if (DoZaplaty.compareTo(invoice.getDoZaplaty()) != 0)
        {
        	logAmountChange(invoiceId, docTypeInvoice, "Zaplacono", Zaplacono, invoice.getZaplacono());	
        }
        
        invoice.save(true, connection, false);
        logger.getLogger().log(Level.INFO, "Zapis zaktualizowanego dokumentu faktury w bazie danych. DokId: " + invoice.getId());
    }
  
    /**
     * Copies the attribute texts of one moved item to the target document. On every call it loads
     * all attribute rows of the source document and keeps those whose order equals the old item's
     * order. Each copy is given the target id and the new item's order and is then saved. Errors
     * are logged at INFO and swallowed, so a failed text copy does not roll back the move.
     */
    private void copyItemText(DbConnection connection, Document document, Integer invoiceId, DocumentItem oldItem, DocumentItem newItem)
    {
    	try
    	{
            ArrayList<Attribute> textPositions = Attribute.loadForDocument(document.getId(), connection, false);

            for (Attribute oldAttribute : textPositions)
            {
            	if ((oldAttribute.getOrder()) != oldItem.getOrder()) {
            		continue;
            	}

            	Attribute newAttribute = new Attribute(oldAttribute.getData(false));
            	newAttribute.setDocId(invoiceId);
            	newAttribute.setOrder(newItem.getOrder());
            	newAttribute.save(true, connection, false);
            	logger.getLogger().log(Level.INFO, "Skopiowano TekstPoz dla DokId: " + newAttribute.getDocId() + ", Kolejnosc: " + newAttribute.getOrder() + ", Znaczenie: " + newAttribute.getMeaning());
            }
    	} catch (Exception e)
    	{
    		logger.getLogger().log(Level.INFO, "Blad podczas kopiowania TekstPoz dla DokId: " + invoiceId + ", Kolejnosc: " + newItem.getOrder() + "\n" + e.getMessage(), e);
    	}
    }
        
    /**
     * Does nothing when no linked document was found. Otherwise it copies the items like
     * moveItemsToInvoice, but only Netto, NettoDet, NettoMag and Razem change; there are no
     * payment fields. The parameter InvoiceDocId receives the source document's id from
     * repairDocuments, so the texts come from the source.
     */
    private void moveItemsToWz(DbConnection connection, Amount amountToAdd, Amount expected, Document document, ArrayList<DocumentItem> itemsToMove, int InvoiceDocId) throws DatabaseException {
    	Integer wzDocId;
    	
    	if (document != null)
    	{
    		wzDocId = document.getId();
    	} else
    	{
    		return;
    	}
    	
    	// DODANIE PRZENOSZONYCH POZYCJI DO WZ
        ArrayList<DocumentItem> itemsWz = DocumentItem.loadForDocument(wzDocId.intValue(), connection, false);        
        // Like the invoice, the linked document needs at least one existing item, which gives the
        // warehouse and the starting position.
        DocumentItem lastDocumentItem = itemsWz.get(itemsWz.size() - 1);

        for (int i = 0; i < itemsToMove.size(); i++) {
            DocumentItem newItem = new DocumentItem(itemsToMove.get(i).getData(false));

            newItem.setWarehouseId(lastDocumentItem.getWarehouseId());
            newItem.setNetPrice(lastDocumentItem.getNetPrice());
            newItem.setBaseQuantity(newItem.getQuantity());
            newItem.setDiscount(AmountFactory.create(0));
            newItem.setNetPrice(newItem.getValue().getNet());
            newItem.setDocId(wzDocId.intValue());
            newItem.setPosition(lastDocumentItem.getPosition() + i + 1);
   
            newItem.insert(connection, logger.getLogger());

            logger.getLogger().log(Level.INFO, "Przeniesiono pozycję(Kolejnosc oryginalna: " + itemsToMove.get(i).getOrder() + ", Kolejnosc po zmianach: " + newItem.getOrder() + ") z dokumentu obrotu opakowań do dokumentu WZ(ID: " + wzDocId + ")");
        
            // The source document is loaded again for each item, just to supply its id to
            // copyItemText.
            copyItemText(connection, Document.load(InvoiceDocId, connection, false), document.getId(), itemsToMove.get(i), newItem);
        }
        // DOKUMENT WZ!!!
        Amount Netto = document.getNetto();
        document.setNetto(Netto.add(amountToAdd));
        logAmountChange(wzDocId, docTypeWz,"Netto", Netto, document.getNetto());

        Amount NettoDet = document.getNettoDet();
        document.setNettoDet(NettoDet.add(amountToAdd));
        logAmountChange(wzDocId, docTypeWz, "NettoDet", NettoDet, document.getNettoDet());
        
        Amount NettoMag = document.getNettoMag();
        document.setNettoMag(NettoMag.add(expected));
        logAmountChange(wzDocId, docTypeWz, "NettoMag", NettoMag, document.getNettoMag());
        
        Amount Razem = document.getRazem();
        document.setRazem(Razem.add(amountToAdd));
        logAmountChange(wzDocId, docTypeWz,"Razem", Razem, document.getRazem());
        
        document.save(true, connection, false);
        logger.getLogger().log(Level.INFO, "Zapis zaktualizowanego dokumentu WZ w bazie danych. DokId: " + wzDocId);
    	
    }
    
    /**
     * Both values are written with the "0.00" format pattern; for example, 15.5 appears as 15.50.
     */
    private void logAmountChange(int documentId, String documentType, String forField, Amount previous, Amount corrected) {
        logger.getLogger().log(Level.INFO, "Dokument " + documentType + " (ID: " + documentId + "). Zmiana wartości pola \"" + forField + "\" -> Poprzednia wartosc: " + previous.format("0.00") + ", nowa wartosc: " + corrected.format("0.00"));
    }
    
	/**
	 * Builds the step-1 display list. For each source document it looks up the invoice and the
	 * linked type-5 document as repairDocuments does, and adds whichever were found. It then adds
	 * the source documents, sorts all of them with DocumentDateComparator and applies the
	 * closing-date filter. The invoice lookup is repeated later in repairDocuments rather than
	 * kept from here.
	 */
	final void scanDocuments() throws DatabaseException, DataAccessException
	{
	  packagingDocs = queryPackagingDocs();
		
  		for(int i = 0; i < packagingDocs.size(); i++)
    	{
    		Document doc = packagingDocs.get(i);
    		
    		Document invoice = null;
    		Integer InvoiceId = null;
    		
    		try
    		{
    			InvoiceId = InvoiceLinker.findInvoiceId(doc.getId(), pcmSession.getConnection(), false);
    		} catch (Exception e)
    		{
    			logger.getLogger().log(Level.INFO, "Nie znaleziono powiązanej faktury do dokumentu obrotu opakowań z ID: " + doc.getId() + ". Operacje naprawy na tym dokumencie nie będą wykonane.");
    			continue;
    		}
    		
    		if (InvoiceId == null)
    		{
    			logger.getLogger().log(Level.INFO, "Nie znaleziono powiązanej faktury do dokumentu obrotu opakowań z ID: " + doc.getId() + ". Operacje naprawy na tym dokumencie nie będą wykonane.");
    			continue;
    		}
    		logger.getLogger().log(Level.INFO, "Znaleziono powiazana fakture do dokumentu obrotu opakowań z ID: " + doc.getId() + ". DokId faktury: " + InvoiceId);
    		invoice = Document.load(InvoiceId, pcmSession.getConnection(), false);
    		Document WZDocument = findWzDocument(pcmSession.getConnection(), InvoiceId);
    		
    		if (invoice != null)
    		{
    			linkedDocs.add(invoice);
    		}
    		
    		if (WZDocument != null)
    		{
    			linkedDocs.add(WZDocument);
    		}
   	    }
  		
  		linkedDocs.addAll(packagingDocs);
  		
  		// The sort runs before filtering, so the filtered linkedDocs keeps the sorted order.
  		Collections.sort(linkedDocs, new DocumentDateComparator(this));
  		
  		// The closing-date filter also drops from packagingDocs, which repairDocuments iterates,
  		// the documents on or before the closing date.
  		filterByClosingDate();
	}
	
	/**
	 * Reads the closing-period parameter from the central database. A 17-character value is parsed
	 * with DateUtils.parse's default pattern, and any other value with yyyyMMdd. If the read or
	 * parse throws, for example on a null value, the exception is logged and linkedDocs and
	 * packagingDocs stay unfiltered.
	 */
	private void filterByClosingDate()
    {
		try {
    		String dateTime = ConfigReader.readValue(pcmSession.getConnection(), ConfigKey.pcmparKoniecOkresuZamknietego);
    		if (dateTime.length() == 17)
    		{
    			closingDate = DateUtils.parse(dateTime);
    		} else
    		{
    			closingDate = DateUtils.parse("yyyyMMdd", dateTime);
    		}

		
			List<Document> posteriorToClosingDateDocs = new ArrayList<Document>();
	         
	    	for(Document doc : linkedDocs)
	    	{
	    		// Only dates strictly after the closing date are kept; a document dated exactly on
	    		// it goes to beforeClosingDocs.
	    		if (doc.getDate().compareTo(closingDate) > 0) 
	    		{
	    			posteriorToClosingDateDocs.add(doc);
	    		} else
	    		{
	    			beforeClosingDocs.add(doc);
	    		}
	    	}
	    	
	    	linkedDocs = posteriorToClosingDateDocs;
	    	// linkedDocs holds the same Document references as packagingDocs, so removeAll finds
	    	// them even if Document compares by identity.
	    	packagingDocs.removeAll(beforeClosingDocs);
		} catch (Exception ex)
		{
			logger.getLogger().log(Level.WARNING, "Nie udało się odczytać parametru kontroli okresu zamkniętego!");
			logger.getLogger().log(Level.WARNING, ex.getMessage(), ex);
			ex.printStackTrace();
		}
    }

	/**
	 * Selects active documents of TypDok 1, dated on or after a fixed start date, that contain at
	 * least one item whose product has Stawka 0. Each returned DokId is then loaded with a
	 * separate Document.read call. A null cursor gives an empty list, and database errors are
	 * logged as SEVERE and rethrown.
	 */
	private List<Document> queryPackagingDocs() throws DatabaseException,
	DataAccessException {

		List<Document> docs = new ArrayList<Document>();
		
		try {
			StringBuilder sql = new StringBuilder("");
		
			sql.append("SELECT DokId FROM Dok ");
			sql.append("WHERE Data >= :dData AND TypDok = 1 AND Aktywny = 1 AND DokId IN ( ");
			sql.append("SELECT DokId FROM PozDok  ");
			sql.append("WHERE TowId IN ( ");
			sql.append("SELECT TowId FROM Towar WHERE Towar.Stawka = 0 ) )");
			
			ArrayList params = new ArrayList();

			params.add(NamedQueryHelper.param("dData", DateUtils.of(2022, 2, 1)));
			
			ResultCursor rec = NamedQueryHelper.query(pcmSession.getConnection(), sql.toString(), params, null, false);
			if (rec != null) {

				while (rec.next()) {
					docs.add(Document.read(rec.getRecord().getInt("DokId"), this.pcmSession.getConnection(), false));
				}
			}
		} catch (DataAccessException dax) 
		{
			String message = "[PcmDb] Błąd podczas odczytu niepoprawnych paragonów";
			logger.getLogger().log(Level.SEVERE, message, dax);
            throw dax;
		} catch (DatabaseException sqlx) 
		{
			String message = "[PcmDb] Błąd podczas odczytu niepoprawnych paragonów";
			logger.getLogger().log(Level.SEVERE, message, sqlx);
	        throw sqlx;
		}

		return docs;

	}
	
	/**
	 * Works on the local database. It selects active type-31 receipts from a fixed start date
	 * whose ExternalId is null or '-1', with their payment values and change summed. A receipt is
	 * kept when its item total differs from the payments minus change, or when the item total is
	 * zero. posSession is closed in the finally block whatever the outcome.
	 */
	private List<ReceiptRecord> queryReceiptRecords() throws Exception 
	{
		List<ReceiptRecord> receiptRecords = new ArrayList<ReceiptRecord>();
		
		try {
			StringBuilder sql = new StringBuilder("");
			sql.append("SELECT Receipt.PosId, Receipt.ReceiptId, Receipt.ExternalId, SUM(ReceiptPayment.Value) as PaymentValue, SUM(ReceiptPayment.Change) as PaymentChange, Receipt.Type, Receipt.DocNr, Receipt.OperationDate FROM Receipt "); 
			// A receipt with several payment rows is checked once, against the sum of its payments.
			sql.append("LEFT JOIN ReceiptPayment ON Receipt.ReceiptId = ReceiptPayment.ReceiptId ");
			sql.append("WHERE OperationDate >= :dOperationDate AND IsActive = 1 ");
			sql.append("AND Type IN (31) AND (ExternalId IS NULL OR ExternalId = '-1') ");
			// Every non-aggregated column of the SELECT is listed in GROUP BY, so there is one row
			// per receipt.
			sql.append("GROUP BY Receipt.PosId, Receipt.ReceiptId, Receipt.ExternalId, Receipt.Type, Receipt.DocNr, Receipt.OperationDate ");
			
			ArrayList params = new ArrayList();
 
			params.add(NamedQueryHelper.param("dOperationDate", DateUtils.of(2022, 2, 1)));
			
			ResultCursor rec = NamedQueryHelper.query(posSession.getConnection(), sql.toString(), params, null, false);
			if (rec != null) {

				while (rec.next()) {
					DataRecord record = rec.getRecord();
					
					String externalId = record.getString("ExternalId");
					int posId = record.getInt("PosId");
					int receiptId = record.getInt("ReceiptId");
					int type = record.getInt("Type");
					
					// The items of each receipt are loaded by POS and receipt id, and their values
					// are summed into calculatedTotal.
					List<ReceiptItem> items = ReceiptItem.loadForReceipt(posSession.getConnection(), posId, receiptId, true, false);
					
			        Amount calculatedTotal = AmountFactory.create(0);
			        for(ReceiptItem item : items) {
			        	Amount itemTotal = item.getValue();
			        	calculatedTotal = calculatedTotal.add(itemTotal);
			        }
			        
			        Amount paymentValue = AmountFactory.create(record.getDecimal("PaymentValue"));
					Amount paymentChange = AmountFactory.create(record.getDecimal("PaymentChange"));
					// Change is subtracted from the payments. For example, a payment of 50.00 with
					// 4.50 change gives 45.50: an item total of 45.50 is skipped, while 45.00 is
					// listed.
					paymentValue = paymentValue.subtract(paymentChange);
			        
					// pomijane sa paragony niezerowe, ktorych suma pozycji zgadza sie z platnoscia
					if (calculatedTotal.round(4).compareTo(paymentValue.round(4)) != 0 || calculatedTotal.isZero()) {
						String relatedDoc = "";

						// The related document number comes from the receipt's link of type 17 and
						// the POS document it points to. Any failure on the way leaves relatedDoc
						// empty and logs a warning, and the receipt is still listed.
						try {
							if (type == 31) {
								ReceiptDocumentLink dm = new ReceiptDocumentLink();
								dm.setLinkType(17);
								dm.setReceiptId(receiptId);
								dm.setPosId(posId);
								dm.load(this.posSession.getConnection(), false);
								if (dm != null) {
									relatedDoc = PosDocument.load(this.posSession.getConnection(),
											dm.getLinkType(), dm.getLinkedDocId(), false).getDocNumber();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							logger.getLogger().log(
									Level.WARNING,
									"Nie znaleziono powizanego dokumentu do PosId = "
											+ posId + ", ReceiptId = "
											+ receiptId);
						}

						DateSource sq = DateUtils.of(record.getTimestamp("operationDate"));
						// The record keeps the net payment value (after change), not the item
						// total.
						receiptRecords.add(new ReceiptRecord(this, posId,
								receiptId, externalId, relatedDoc, paymentValue,
								type, record.getString("DocNr"), sq));
					}
				}
			}
		} catch (DataAccessException dax) 
		{
			String message = "[PcmDb] Błąd podczas odczytu niepoprawnych paragonów";
			logger.getLogger().log(Level.SEVERE, message, dax);
            throw dax;
		} catch (DatabaseException sqlx) 
		{
			String message = "[PcmDb] Błąd podczas odczytu niepoprawnych paragonów";
			logger.getLogger().log(Level.SEVERE, message, sqlx);
	        throw sqlx;
		} finally
		{
			// The local session is closed even after an error, so the receipt query runs on an
			// open connection only once per program run.
			this.posSession.close();
		}

		return receiptRecords;

	}
}
