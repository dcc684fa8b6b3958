package unnamed;

/** A connection to the petrol station server. */
public interface PetrolSession {

    void connect() throws PetrolException;

    void disconnect() throws PetrolException;

    void addListener(PetrolEventListener listener);

    boolean isDataReady() throws PetrolException;

    Fuel[] getFuels() throws PetrolException;

    Dispenser[] getDispensers() throws PetrolException;

    /** The hose totals by dispenser; clearSale also zeroes the hoses' sale counters. */
    DispenserTotals[] getHoseTotals(boolean clearSale) throws PetrolException;

    Tank[] getTanks() throws PetrolException;

    TankState[] getTankStates() throws PetrolException;

    TankVolumeTable[] getTankVolumeTables() throws PetrolException;

    Delivery[] getDeliveries() throws PetrolException;

    void setTankDensity(String tankCode, Amount density) throws PetrolException;
}
