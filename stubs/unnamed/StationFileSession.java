/*
 * Holds the station file as one array of fields per line, filled by connect and dropped by
 * disconnect, and every getter goes through read, which picks the records whose first field is the
 * asked kind and throws while no file is loaded. Dispensers, hose totals and tank states join
 * records by dispenser number or tank code, searching the record list once per dispenser or tank.
 * Updates change the loaded arrays in place, since read with an identity mapping hands back the
 * very arrays held, and save then writes every record back over the file.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;

/**
 * Stand-in for a session with the petrol station server (see PetrolSessionFactory). connect reads
 * the station file ([PetrolService] StationFile), one record a line, fields separated by ';',
 * decimals with '.', an empty measured value meaning "not measured":
 * <pre>
 * FUEL;barcode;name;price
 * TANK;code;number;name;fuelBarcode;enabled T/F;capacity;density
 * STATE;tankCode;fuelLevelMm;fuelQuantity;fuelQuantity15;waterLevelMm;waterQuantity;temperature;alarmLevelMm;freeVolume
 * TVT;tankNumber;levelMm;quantity;levelMm;quantity;...
 * DELIVERY;tankCode;fuelBarcode;timeBegin;timeEnd;11 values as Delivery takes them
 * DISPENSER;number;status
 * HOSE;dispenserNumber;hoseCode;fuelBarcode;saleQuantity;totalQuantity
 * </pre>
 * Quantities are litres, times yyyy-MM-dd HH:mm:ss. setTankDensity writes the tank's density into
 * the file, and reading the hose totals with clearSale zeroes the hoses' sale quantities there.
 * Listeners are kept but the file reports no events.
 */
class StationFileSession implements PetrolSession {

    private final Path file;
    private final Logger logger;
    private final List<PetrolEventListener> listeners = new ArrayList<>();
    private List<String[]> records;

    StationFileSession(PrinterConfig config, Logger logger) {
        this.file = Paths.get(config.getString("StationFile", "conf/station.txt"));
        this.logger = logger;
    }

    @Override
    public void connect() throws PetrolException {
        try {
            records = new ArrayList<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                records.add(line.split(";", -1));
            }
            logger.log(Level.INFO, "Stacja (stand-in): " + file);
        } catch (IOException e) {
            throw new PetrolException("Brak pliku stacji " + file, e);
        }
    }

    @Override
    public void disconnect() {
        records = null;
    }

    @Override
    public void addListener(PetrolEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean isDataReady() {
        return records != null;
    }

    private <T> List<T> read(String kind, Function<String[], T> make) throws PetrolException {
        if (records == null) {
            throw new PetrolException("Brak połączenia ze stacją");
        }
        List<T> list = new ArrayList<>();
        for (String[] r : records) {
            if (r[0].equals(kind)) {
                list.add(make.apply(r));
            }
        }
        return list;
    }

    private static Amount amount(String text) {
        return text.isEmpty() ? AmountFactory.ZERO : AmountFactory.parse(text);
    }

    @Override
    public Fuel[] getFuels() throws PetrolException {
        return read("FUEL", r -> new Fuel(r[1], r[2], amount(r[3]))).toArray(new Fuel[0]);
    }

    @Override
    public Dispenser[] getDispensers() throws PetrolException {
        List<Dispenser> dispensers = new ArrayList<>();
        for (String[] d : read("DISPENSER", r -> r)) {
            int number = Integer.parseInt(d[1]);
            List<Hose> hoses = read("HOSE", r -> Integer.parseInt(r[1]) == number ? new Hose(number, r[2], r[3]) : null);
            hoses.removeIf(h -> h == null);
            dispensers.add(new Dispenser(number, d[2], hoses.toArray(new Hose[0])));
        }
        return dispensers.toArray(new Dispenser[0]);
    }

    @Override
    public DispenserTotals[] getHoseTotals(boolean clearSale) throws PetrolException {
        List<DispenserTotals> totals = new ArrayList<>();
        for (Dispenser d : getDispensers()) {
            List<HoseTotals> hoses = read("HOSE", r -> Integer.parseInt(r[1]) == d.getNumber() ? totals(r, clearSale) : null);
            hoses.removeIf(h -> h == null);
            totals.add(new DispenserTotals(d.getNumber(), hoses.toArray(new HoseTotals[0])));
        }
        if (clearSale) {
            for (String[] r : read("HOSE", r -> r)) {
                r[4] = "0";
            }
            save();
        }
        return totals.toArray(new DispenserTotals[0]);
    }

    private static HoseTotals totals(String[] r, boolean cleared) {
        String code = r[2];
        Amount sale = amount(r[4]);
        Amount total = amount(r[5]);
        boolean hasSale = !r[4].isEmpty();
        boolean hasTotal = !r[5].isEmpty();
        return new HoseTotals() {
            public String getHoseCode() { return code; }
            public Amount getTotalQuantity() { return total; }
            public Amount getSaleQuantity() { return sale; }
            public boolean isSaleCleared() { return cleared; }
            public boolean isTotalQuantity() { return hasTotal; }
            public boolean isSaleQuantity() { return hasSale; }
        };
    }

    @Override
    public Tank[] getTanks() throws PetrolException {
        return read("TANK", r -> new Tank(r[1], Integer.parseInt(r[2]), r[3], r[4], r[5].equals("T"), amount(r[6])))
                .toArray(new Tank[0]);
    }

    @Override
    public TankState[] getTankStates() throws PetrolException {
        List<TankState> states = new ArrayList<>();
        for (Tank tank : getTanks()) {
            for (String[] r : read("STATE", r -> r)) {
                if (r[1].equals(tank.getCode())) {
                    states.add(state(tank, r));
                }
            }
        }
        return states.toArray(new TankState[0]);
    }

    private static TankState state(Tank tank, String[] r) {
        return new TankState() {
            public String getFuelBarcode() { return tank.getFuelBarcode(); }
            public String getTankCode() { return tank.getCode(); }
            public int getTankNumber() { return tank.getTankNumber(); }
            public int getFuelLevelMm() { return amount(r[2]).toInt(); }
            public Amount getFuelQuantity() { return amount(r[3]); }
            public Amount getFuelQuantity15() { return amount(r[4]); }
            public int getWaterLevelMm() { return amount(r[5]).toInt(); }
            public Amount getWaterQuantity() { return amount(r[6]); }
            public Amount getTemperature() { return amount(r[7]); }
            public int getDensityLevel() { return amount(r[8]).toInt(); }
            public Amount getStoredVolume() { return amount(r[9]); }
            public boolean isFuelLevelMmPresent() { return !r[2].isEmpty(); }
            public boolean isFuelQuantityPresent() { return !r[3].isEmpty(); }
            public boolean isFuelQuantity15Present() { return !r[4].isEmpty(); }
            public boolean isWaterLevelPresent() { return !r[5].isEmpty(); }
            public boolean isWaterQuantityPresent() { return !r[6].isEmpty(); }
            public boolean isTemperaturePresent() { return !r[7].isEmpty(); }
            public boolean isStoredVolume() { return !r[9].isEmpty(); }
        };
    }

    @Override
    public TankVolumeTable[] getTankVolumeTables() throws PetrolException {
        return read("TVT", r -> {
            TankVolumeEntry[] entries = new TankVolumeEntry[(r.length - 2) / 2];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new TankVolumeEntry(Integer.parseInt(r[2 + 2 * i]), amount(r[3 + 2 * i]));
            }
            return new TankVolumeTable(Integer.parseInt(r[1]), entries);
        }).toArray(new TankVolumeTable[0]);
    }

    @Override
    public Delivery[] getDeliveries() throws PetrolException {
        return read("DELIVERY", r -> {
            Amount[] values = new Amount[11];
            for (int i = 0; i < values.length; i++) {
                values[i] = amount(r[5 + i]);
            }
            return new Delivery(r[1], r[2], DateUtils.parse(r[3]), DateUtils.parse(r[4]), values);
        }).toArray(new Delivery[0]);
    }

    @Override
    public void setTankDensity(String tankCode, Amount density) throws PetrolException {
        for (String[] r : read("TANK", r -> r)) {
            if (r[1].equals(tankCode)) {
                r[7] = density.toString();
                save();
                return;
            }
        }
        throw new PetrolException("Nieznany zbiornik " + tankCode);
    }

    private void save() throws PetrolException {
        List<String> lines = new ArrayList<>();
        for (String[] r : records) {
            lines.add(String.join(";", r));
        }
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new PetrolException("Nie można zapisać pliku stacji " + file, e);
        }
    }
}
