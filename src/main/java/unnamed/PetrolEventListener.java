package unnamed;

/** Told of what the petrol station server reports by itself. */
public interface PetrolEventListener {

    void onDispensers(DispenserInfo[] dispensers);

    void onTanks(TankInfo[] tanks);

    void onStatus(PetrolStatus status);
}
