/*
 * Command-line client that connects to a petrol server session in ACTIVE mode and writes a
 * semicolon-separated report file. run parses -hostIp, -hostPort, -oFile, -cmd and related
 * arguments, stores host and port in the PetrolService config section, truncates the output file
 * and connects. It then either reads all station data (TOT) or programs one tank's density
 * (PRGDENSITY). Report sections collect in the output buffer, and a failing step records a
 * ResultCode and message through setResult before rethrowing. In run's finally block the session
 * is disconnected, and once the file is open the RESULT line and then the buffer are written as
 * Windows-encoded bytes.
 */
package pl.com.galnolix.petrol.pcmclient;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.AppConfig;
import unnamed.ClientMode;
import unnamed.ConfigException;
import unnamed.Delivery;
import unnamed.Dispenser;
import unnamed.DispenserTotals;
import unnamed.Fuel;
import unnamed.Hose;
import unnamed.HoseTotals;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.PetrolException;
import unnamed.PetrolSession;
import unnamed.PetrolSessionFactory;
import unnamed.PrinterConfig;
import unnamed.Tank;
import unnamed.TankState;
import unnamed.TankVolumeEntry;
import unnamed.TankVolumeTable;
import unnamed.TankVolumes;
import unnamed.TextEncoding;
import unnamed.TextUtils;

/**
 * Klient Petrol Servera działający w trybie ACTIVE.
 * 
 * Klasa parsuje parametry przekazane w linii wywołania programu, komunikuje się z 
 * urządzeniem i generuje wynik w pliku.
 * 
 * @see PetrolSessionFactory#create(ClientMode, PrinterConfig, Logger)
 * @see PetrolSession 
 */
public class TPcmPetrolClient {
	
	/**
	 * Null until run creates it; the finally block in run disconnects only when it was set.
	 */
	private PetrolSession session = null;
	private final Logger rootLogger;
	private final Logger logger;
	
	private String hostIp = ""; 
	/**
	 * -1 marks an absent -hostPort, which parseArgs rejects.
	 */
	private int hostPort = -1; 

	private String outputFile = "";    	
	private Command command = Command.TOT; 
	private boolean clearSale = false;

	private String tankCode = "";
	/**
	 * -1 marks a missing or unparsable -density, which parseArgs rejects only for PRGDENSITY.
	 */
	private int density = -1;

	private RandomAccessFile outputStream = null;

	/**
	 * Overwritten by setResult at the failing step and written out by writeResult in run's finally
	 * block.
	 */
	private ResultCode result = ResultCode.OK;		//kod wyniku
	private String resultMessage = "Ok";		//opis bledu

	/**
	 * Filled by the write methods; it reaches the file after the RESULT line.
	 */
	private StringBuilder output = new StringBuilder();		//wynik operacji 

	/**
	 * Logs through a child logger named PCC; the root logger itself is handed to the session.
	 */
	public TPcmPetrolClient()
	{
		rootLogger = LoggerFactory.getRootLogger();
		logger = LoggerFactory.getLogger("PCC", rootLogger);
	}
	/**
	 * główna metoda
	 * 
	 * parsuje argumenty wiersza polecenia
	 * komunikuje się z urządzeniem i generuje Wynik w pliku
	 *  
	 */
	public static void main(String[] args)
	{
		// Any exception from run, including those rethrown after setResult, ends here as a stack
		// trace; by then the result code has reached the file if the file was opened.
		try {
			new TPcmPetrolClient().run(args);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parsuje argumenty przekazane w wierszu polecenia
	 * 
	 * @param args argumenty
	 * @throws Exception
	 */
	private void parseArgs(final String[] args) throws Exception
	{
		// Each argument is matched by a case-insensitive prefix, and its value follows with no
		// separator: -hostPort5000 gives substring(9) = 5000, and -cmdprgdensity becomes
		// PRGDENSITY after upper-casing. Unrecognized arguments are ignored, and a repeated one
		// overwrites the earlier value.
		for (String arg : args) {
			if (arg.toLowerCase().startsWith("-hostip")) {
				this.hostIp = arg.substring(7).trim();
			} else if (arg.toLowerCase().startsWith("-hostport")) {
				try {
					this.hostPort = Integer.valueOf(arg.substring(9).trim());
				} catch (NumberFormatException e) {
					throw new Exception("Nieprawidłowa wartość parametru -hostPort", e);
				}
			} else if (arg.toLowerCase().startsWith("-ofile")) {
				this.outputFile = arg.substring(6).trim();
			} else if (arg.toLowerCase().startsWith("-cmd")) {
				// valueOf throws IllegalArgumentException for a name with no Command constant; it
				// escapes parseArgs, and run reports it as ARGS.
				this.command = Command.valueOf(arg.substring(4).trim().toUpperCase());
			} 
			else if (arg.toLowerCase().startsWith("-clearsale")) 
			{
				// Takes no value; any argument starting with -clearSale sets it.
				this.clearSale = true;
			}
			else if (arg.toLowerCase().startsWith("-tankcode")) 
			{
				this.tankCode = arg.substring(9).trim();
			}
			else if (arg.toLowerCase().startsWith("-density")) 
			{
				try 
				{
					// A value Integer.valueOf rejects leaves the -1 sentinel, which the PRGDENSITY
					// check below then rejects.
					this.density = Integer.valueOf(arg.substring(8));
				} catch(NumberFormatException nfe) {
					this.density = -1;
				}
			}
		}

		// The checks run after the loop, so arguments may come in any order; the usage text is
		// printed before the exception goes on to run.
		try {
			if (this.hostIp.length() == 0) {
				throw new Exception("Brak parametru \"-hostIp\"");
			}
			if (this.hostPort == -1) {
				throw new Exception("Brak parametru \"-hostPort\"");
			}

			if (this.outputFile.length() == 0) {
				throw new Exception("Brak parametru \"-oFile\"");
			}
			
			if ((command == Command.PRGDENSITY) && ((this.density == -1) || (this.tankCode.length() == 0)))
			{
				throw new Exception("W trybie PRGDENSITY muszą być ustawione parametry -tankCode oraz -density");
			}
		} catch (Exception e) {
			System.out.println(
				"Wywołanie:\npcmclient.jar " +
				"-hostIp<hostIp> " +
				"-hostPort<hostPort> " +
				"-oFile<fileName>");
			throw e;
		}
	}

	private void run(String[] args) throws Exception
	{
		try {
			
			try {
				// The output file is not open yet when this fails, so the ARGS code set here is
				// not written to any file.
				parseArgs(args);
			} catch (Exception e) {
				this.setResult(ResultCode.ARGS, "Nieprawidłowe parametry programu. " + e.getMessage());
				throw e;
			}

			PrinterConfig config =
			  AppConfig.getSection(AppConfig.defaultConfig(), "PetrolService");
			/*
			 * Parametry komunikacji
			 */
			try
			{
				// A ConfigException from either set is ignored, and the session is created from
				// the section regardless.
				config.set("ServerIP", hostIp);
				config.set("ServerPortNumber", hostPort);
			}
			catch (ConfigException e)
			{
			}

			/*
			 * Tworzenie pliku wyjściowego
			 */
			try {
				// Opening in rw mode keeps existing content, so setLength(0) truncates the file
				// before anything is written.
				outputStream = new RandomAccessFile(outputFile, "rw");
				outputStream.setLength(0);
			} catch (Exception e) {
				this.setResult(ResultCode.FILE, "Błąd otwarcia pliku.");
				throw e;
			}

			/*
			 * Utworzenie sesji 
			 */
			try {
				// The session is built from the section edited above, so host and port come from
				// the arguments.
				session =
					PetrolSessionFactory.create(
						ClientMode.ACTIVE,
						config,
						rootLogger);

				/*
				 * Nawiązanie połączenia
				 */
				session.connect();
			} catch (Exception e) {
				this.setResult(ResultCode.COMMUNICATION, "Błąd połączenia z Petrol Serverem. " + e.getMessage());
				throw e;
			}

			/*
			 * Dodanie listener'a powiadomień
			 */
			session.addListener(new PetrolClientListener(this));

			/*
			 * Wykonanie poleceń i wygenerowanie pliku wynikowego
			 */
			switch(this.command)
			{
				// TOT waits for server data and fills the buffer with the full report; PRGDENSITY
				// only sets a density and leaves the buffer empty.
				case TOT:
					waitForData();
					break;
				case PRGDENSITY:
					programTankDensity(); 
					break;
			}
		} finally {
			// Disconnecting happens before the file is written, whichever path run took.
			if (session != null) {
				session.disconnect();
			}
			
			if (outputStream != null) {
				/*
				 * Do bufora dopisujemy informację o wyniku operacji
				 */
				writeResult();
				// writeResult has already written the RESULT line, so the report sections follow
				// it in the file.
				outputStream.write(toBytes(output.toString()));
				
				/*
				 * Zapisujemy bufor do pliku
				 */
				outputStream.close();
			}
		}
	}
	
	private void programTankDensity() throws PetrolException
	{
	  try
		{
	  	System.out.println(String.format("Programowanie zbiornika %s, nowa gęstość: %d", tankCode, density));
			// The density is sent as a whole-number Amount; for example, -density830 sends 830 for
			// the tank named by -tankCode.
			session.setTankDensity(tankCode, AmountFactory.fromInt(density));
		} catch (PetrolException e) {
			this.setResult(ResultCode.COMMUNICATION, "Błąd programowania gęstości zbiornika. " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Polls isDataReady up to 10 times with a one-second sleep after each miss, so it gives up
	 * after about ten seconds. A failed read is recorded as COMMUNICATION (I) and rethrown.
	 * Running out of attempts records COMMUNICATION (II) without throwing, so run still writes a
	 * file holding only the RESULT line.
	 */
	private void waitForData() throws PetrolException
	{
		/*
		 * Czeka na dostępność danych w Serwerze
		 */
	  boolean dataOk = false;
		try
		{
			for (int i = 0; i < 10; i++)
			{
				if (session.isDataReady())
				{
				  dataOk = true;
					readAll();	
					break;
				}	
				
				TextUtils.sleep(1000);
			}
		} catch(Exception e){
			this.setResult(ResultCode.COMMUNICATION, "Bład odczytu danych z Petrol Servera (I). " + e.getMessage());
			throw e;
		}
		
		if (dataOk == false)
		{
			this.setResult(ResultCode.COMMUNICATION, "Błąd odczytu danych z Petrol Servera (II).");
		}
	}

	/**
	 * Ustawia status 
	 */
	private void setResult(final ResultCode result, final String message)
	{
		this.result = result;
		this.resultMessage = message;
	}

	/**
	 * Zapisuje informację o wyniku operacji na końcu bufora
	 */
	private void writeResult() throws IOException
	{
		if (this.outputStream != null)
		{
			// Semicolons in the message become commas so it stays one field, and the line is
			// followed by an empty line before the sections.
			String result = 
				String.format(
					"RESULT;%d;%s;%s\r\n\r\n", 
					this.result.ordinal(),
					this.result.toString(),
					this.resultMessage.replace(';', ','));
			
			outputStream.write(toBytes(result));
		}
		
		logger.log(Level.INFO, "Zakończono. Kod błędu: " + this.result.ordinal() + " (" + this.result.toString() + " - \"" + this.resultMessage + "\")."); 
	}

	/**
	 * Wykonuje na urządzeniu wszystkie operacje odczytu, tworzące komplet informacji na temat stacji.
	 * 
	 * @see PetrolSession#getFuels()
	 * @see PetrolSession#getDispensers()
	 * @see PetrolSession#getHoseTotals(boolean)
	 * @see PetrolSession#getTanks()
	 * @see PetrolSession#getTankStates()
	 * @see PetrolSession#getTankVolumeTables()
	 * @throws PetrolException 
	 */
	private void readAll() throws PetrolException
	{
		/*
		 * Odczyt surowy:
		 */
		
		logger.log(Level.INFO, "1. Odczyt listy paliw");
		// Every read completes before anything is appended, so a failing read leaves the buffer as
		// it was.
		Fuel[] fuels = session.getFuels();
		
		logger.log(Level.INFO, "2. Odczyt listy dystrybutorów");
		Dispenser[] dispensers = session.getDispensers();
		
		logger.log(Level.INFO, "3. Odczyt totalizerów dystrybutorów");
		// clearSale is passed through here, and formatHose later reports whether each hose's sale
		// was cleared.
		DispenserTotals[] totals = session.getHoseTotals(clearSale);
		
		logger.log(Level.INFO, "4. Odczyt listy zbiorników");
		Tank[] tanks = session.getTanks();
		
		logger.log(Level.INFO, "5. Odczyt stanów zbiorników");
		TankState[] tankStates = session.getTankStates();
		
		logger.log(Level.INFO, "6. Odczyt tablic litrażowych");
		TankVolumeTable[] tables = session.getTankVolumeTables();
		
		logger.log(Level.INFO, "7. Odczyt dostaw");
		Delivery[] deliveries = session.getDeliveries();
		
		/*
		 * Kompilacja danych z wszystkich powyższych:
		 */
		//FUELS & PRICES
		writeFuels(fuels);
		
		//TANKS
		writeTanks(tanks, tankStates, tables);

		//TANKVOLTAB
		writeTankVolumeTables(tables);
		
		//TANK DELIVERIES
		writeDeliveries(deliveries);

		//DISPENSERS
		writeDispensers(dispensers);
		
		//HOSES
		writeHoses(dispensers, totals);
	}

	/**
	 * Zapisuje paliwa do bufora
	 */
	private void writeFuels(final Fuel[] fuels)
	{
		// FUELS is the first section, so its header has no leading CRLF; every later section
		// starts with one.
		StringBuilder buff = new StringBuilder(); 
		
		for (Fuel f: fuels)
		{
			buff.append(formatFuel(f));
		}
		
		output.append("[FUELS]\r\n");
		output.append("#FUEL;<fuelBarcode>;<fuelName>;<fuelPrice>\r\n");
		output.append(buff.toString());  
	}
	
	/**
	 * Zapisuje dystrybutory do bufora
	 */
	private void writeDispensers(final Dispenser[] dispensers)
	{
		StringBuilder buff = new StringBuilder(); 
		
		for (Dispenser ds : dispensers)
		{
			buff.append(formatDispenser(ds));
		}
		
		output.append("\r\n[DISPENSERS]\r\n");
		output.append("#DISPENSER;<dispNo>;<dispType>;<noHoses>\r\n");
		output.append(buff.toString());  
	}
	
	/**
	 * Zapisuje węże dystrybutorów
	 */
	private void writeHoses(final Dispenser[] dispensers, final DispenserTotals[] totals)
	{
		StringBuilder buff = new StringBuilder(); 
		
		for (Dispenser ds : dispensers)
		{
			for (Hose h: ds.getHoses())
			{
				// The hose's getNumber is passed as the dispenser number to match. A hose with no
				// entry in totals gets a NullHose and is printed with F flags and zero amounts.
				HoseTotals ht = findHose(totals, h.getNumber(), h.getHoseCode());
				buff.append(formatHose(h, ht));
			}
		}
		
		output.append("\r\n[HOSES]\r\n");
		output.append("#HOSE;<dispNumber>;<hoseCode>;<tankCode>;<isSaleQuantity>;<saleQuantity>;<isTotalQuantity>;<totalQuantity>;<clearSaleOk>\r\n");
		output.append(buff.toString());  
	}
	
	/**
	 * Zapisuje zbiorniki do bufora 
	 */
	private void writeTanks(final Tank[] tanks, final TankState[] tankStates, final TankVolumeTable[] tables)
	{
		StringBuilder buff = new StringBuilder(); 
		
		for (Tank t: tanks)
		{
			// A tank without a state of the same code gets a NullTank, so its line is still
			// written.
			TankState tankState = findTankState(tankStates, t);
			buff.append(formatTank(t, tankState, tables));
		}
		
		output.append("\r\n[TANKS]\r\n");
		output.append(
		    "#TANK;<tankCode>;<tankName>;<fuelBarcode>;\r\n" +
		    "#     <isFuelLevelMm>;<fuelLevelMm>;\r\n" +
		    "#     <isFuelQuantity>;<fuelQuantity>;\r\n" +
		    "#     <isFuelQuantity15>;<fuelQuantity15>;\r\n" +
		    "#     <isWaterLevelMm>;<waterLevelMm>;\r\n" +
		    "#     <isWaterQuantity>;<waterQuantity>;\r\n" +
		    "#     <isTemperature>;<temperature>;\r\n" +
		    "#     <isDensity15>;<density15>\r\n" + 
		    "#     <isAlarmProductLevelMm>;<alarmProductLevelMm> - poziom alarmu\r\n" + 
		    "#     <isAlarmProductVol>;<alarmProductVol> - objętość alarmowa\r\n" + 
		    "#     <isProductFreeVol>;<productFreeVol> - wolne miejsce w zbiorniku do objętości alarmowej\r\n" );
		output.append(buff.toString()); 
	}
	
	/**
	 * Zapisuje tank Volume Tables
	 */
	private void writeTankVolumeTables(final TankVolumeTable[] tables)
	{
		StringBuilder buffTab = new StringBuilder(); 
		
		output.append("\r\n[TANKVOLTAB]\r\n");
		output.append("#TVT;<tankCode>;<levelMm1>;<quantity1>;<levelMm2>;<quantity2>; ... ;<levelMm..10>;<quantity..10>\r\n");
		output.append("#TVT;<tankCode>;<levelMm11>;<quantity11>;<levelMm12>;<quantity12>; ... ;<levelMm..n>;<quantity..n>");
		
		for (TankVolumeTable t: tables)
		{
			// Each data line begins with CRLF, which is why the header above ends without one; the
			// tank number is zero-padded, so 3 gives TVT;03.
			String line = String.format("\r\nTVT;%02d", t.getTankNumber());
			int cnt = 0;

			for(TankVolumeEntry te: t.getEntries())
			{
				// Flushes the pending ten pairs when the 11th, 21st and later multiples arrive. At
				// a table's first entry the buffer is already empty, because the previous table
				// flushed its tail. With 23 entries this yields lines of 10, 10 and 3 pairs.
				if (((cnt++ % 10) == 0) && (buffTab.length() != 0))
				{
					output.append(line);
					output.append(buffTab);
					buffTab.setLength(0);
				}
				int levelMm = te.getLevelMm(); 
				int quantity = te.getQuantity().toInt();
				// Level 125 and quantity 3400 are written as ;0125;003400.
				buffTab.append(String.format(";%04d;%06d", levelMm, quantity));
			}

			if (buffTab.length() != 0)
			{
				output.append(line);
				output.append(buffTab);
				buffTab.setLength(0);
			}
		}
		// Ends the last data line.
		output.append("\r\n");
	}
	
	/**
	 * Zapisuje dane o dostawach
	 */
	private void writeDeliveries(final Delivery[] deliveries)
	{
		StringBuilder buffTab = new StringBuilder(); 

		output.append("\r\n[TANKDELIVERY]\r\n");
		output.append("#TDELVRY;<deliveryId>" +
		              "<tankCode>;<fuelBarcode>;\r\n" +
		              "#        <timeBegin>;<timeEnd>;\r\n" +
		              "#        <fuelQuantityBegin>;<fuelQuantityEnd>;\r\n" +
		              "#        <fuelQuantity15Begin>;<fuelQuantity15End>;\r\n" +
		              "#        <waterQuantityBegin>;<waterQuantityEnd>;\r\n" +
		              "#        <temperatureBegin>;<temperatureEnd>;\r\n" +
		              "#        <densityBegin>;<densityEnd>;\r\n" +
		              "#        <fuelSaleDuringDelivery>\r\n");
		
		// The delivery number is the 1-based position in the array, not a value from the device.
		for (int i = 0; i < deliveries.length; i++)
		{
			buffTab.append(formatDelivery(deliveries[i], i+1));
		}
		
		output.append(buffTab);	//kopiowanie bufora pomocniczego do bufora
	}
	
	/**
	 * Quantities are converted to QUANTITY_UNIT and temperatures to PRICE_UNIT before formatting
	 * with pattern 0; densities are formatted as they come.
	 */
	private String formatDelivery(Delivery d, int num)
	{
		return String.format(
			"TDELVRY;%d;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s\r\n",
			num,
			d.getTankCode(),
			d.getFuelBarcode(),
			d.getTimeBegin().asText(),
			d.getTimeEnd().asText(),
			d.getFuelQuantityBegin().convert(AmountFactory.QUANTITY_UNIT).format("0"),
			d.getFuelQuantityEnd().convert(AmountFactory.QUANTITY_UNIT).format("0"),
			d.getFuelQuantity15Begin().convert(AmountFactory.QUANTITY_UNIT).format("0"),
			d.getFuelQuantity15End().convert(AmountFactory.QUANTITY_UNIT).format("0"),
			d.getWaterQuantityBegin().convert(AmountFactory.QUANTITY_UNIT).format("0"),
			d.getWaterQuantityEnd().convert(AmountFactory.QUANTITY_UNIT).format("0"),
			d.getTemperatureBegin().convert(AmountFactory.PRICE_UNIT).format("0"),
			d.getTemperatureEnd().convert(AmountFactory.PRICE_UNIT).format("0"),
			d.getDensityBegin().format("0"),
			d.getDensityEnd().format("0"),
			d.getFuelSaleDuringDelivery().convert(AmountFactory.QUANTITY_UNIT).format("0")
			);
	}

	/*
	 * Formatowanie linii wynikowej
	 */
	private String formatFuel(Fuel f)
	{
	  // The price is converted to PRICE_UNIT and written as an int.
	  int price = f.getPrice().convert(AmountFactory.PRICE_UNIT).toInt();
		return String.format("FUEL;%s;%s;%d\r\n", f.getBarcode(), f.getName().replace(';', ','), price);
	}
	
	private String formatDispenser(Dispenser ds)
	{
		// Dispenser 7 with 4 hoses gives DISPENSER;07;<status text>;4.
		return String.format("DISPENSER;%02d;%s;%d\r\n", ds.getNumber(), ds.getStatus().toString(), ds.getHoses().length);
	}
	
	/**
	 * Returns the first hose total whose dispenser number and hose code both match, otherwise a
	 * NullHose carrying the requested code.
	 */
	private HoseTotals findHose(DispenserTotals[] totals, int dispNumber, String hoseCode)
	{
		for (DispenserTotals dt : totals)
		{
			if (dt.getDispenserNumber() != dispNumber)
			{
				continue;
			}
			
			for (HoseTotals h : dt.getHoseTotals())
			{
				if (h.getHoseCode().equals(hoseCode) == false)
				{
					continue;
				}
				
				return h;
			}
		}
		
		return new NullHose(hoseCode);
	}
	
	private String formatHose(Hose h, HoseTotals total)
	{
		// The last field is F only when -clearSale was given and this hose reports its sale as not
		// cleared; without -clearSale it is always T.
		return String.format(
			"HOSE;%02d;%s;%s;%c;%s;%c;%s;%c\r\n", 
			h.getNumber(),
			h.getHoseCode(),
			h.getFuelBarcode(),
			total.isSaleQuantity() ? 'T' : 'F',
			total.getSaleQuantity().convert(AmountFactory.QUANTITY_UNIT).format("0"),
			total.isTotalQuantity() ? 'T' : 'F',
			total.getTotalQuantity().convert(AmountFactory.QUANTITY_UNIT).format("0"),
			clearSale && !total.isSaleCleared() ? 'F' : 'T');
	}
	
	private CharSequence formatTank(Tank tank, TankState tankState, TankVolumeTable[] tables)
	{
	  // The volume-table lookup is keyed by tank number, with the density level as the level
	  // argument; with no matching table it gives zero.
	  Amount table = this.findTankTable(tank.getTankNumber(), tankState.getDensityLevel(), tables);

		Amount volume;
		// A stored volume reported by the state wins; otherwise the volume is computed from the
		// tank, its state and the volume tables.
		if(tankState.isStoredVolume()) {
			volume = tankState.getStoredVolume();
		} else {
			volume = TankVolumes.compute(tank, tankState, tables);
		}
		
		// Each measurement is preceded by its T/F presence flag. Capacity is flagged by isEnabled,
		// and the density, table quantity and volume fields are always flagged T.
		return String.format(
	    "TANK;%s;%s;%s;%c;%d;%c;%s;%c;%s;%c;%d;%c;%s;%c;%d;%c;%d;%c;%d;%c;%s;%c;%s\r\n", 
			tank.getCode(), 
			tank.getName().replace(';', ','), 
			tank.getFuelBarcode(),
			(tankState.isFuelLevelMmPresent() ? 'T' : 'F'), tankState.getFuelLevelMm(),
			(tankState.isFuelQuantityPresent() ? 'T' : 'F'), tankState.getFuelQuantity().convert(AmountFactory.QUANTITY_UNIT).format("0"),
			(tankState.isFuelQuantity15Present() ? 'T' : 'F'), tankState.getFuelQuantity15().convert(AmountFactory.QUANTITY_UNIT).format("0"),
			(tankState.isWaterLevelPresent() ? 'T' : 'F'), tankState.getWaterLevelMm(),
			(tankState.isWaterQuantityPresent() ? 'T' : 'F'), tankState.getWaterQuantity().convert(AmountFactory.QUANTITY_UNIT).format("0"),
			(tankState.isTemperaturePresent() ? 'T' : 'F'), tankState.getTemperature().convert(AmountFactory.PRICE_UNIT).toInt(),
			(tank.isEnabled() ? 'T' : 'F'), tank.getCapacity().toInt(),
			'T', tankState.getDensityLevel(),
			'T', table.convert(AmountFactory.QUANTITY_UNIT).format("0"),
			'T', volume.convert(AmountFactory.QUANTITY_UNIT).format("0"));
	}
	
	/**
	 * The first table with the same tank number answers; with none, a message goes to standard
	 * error and zero is returned.
	 */
	public synchronized Amount findTankTable(final int tankNumber, final int tankLevel, final TankVolumeTable[] tables)
	{
		for (TankVolumeTable tvt : tables)
		{
			if(tvt.getTankNumber() == tankNumber) {
				return tvt.getQuantity(tankLevel);
			}
		}
		
		// TODO jak to obsłużyć?
		System.err.println("Brak tablic litrażowych dla zbiornika o numerze " + tankNumber);
		return AmountFactory.ZERO;
	}

	private TankState findTankState(final TankState[] tankStates, final Tank t)
	{
		// Tank states are matched by code, not by number.
		for(TankState ts: tankStates)
		{
			if(ts.getTankCode().equals(t.getCode()))
			{
				return ts;
			}
		}
		
		// TODO jak to obsłużyć
		return new NullTank(t);
	}

	private byte[] toBytes(String s)
	{
		// Converts from UTF8 to the WINDOWS encoding of TextUtils before taking bytes, so the
		// RESULT line and the sections share one encoding in the file.
		return TextUtils.toBytes(TextUtils.convert(s.toString(), TextEncoding.UTF8,	TextEncoding.WINDOWS));
	}
}
