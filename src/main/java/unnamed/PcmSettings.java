package unnamed;

/** The back-office settings documents are made with: how retail and stock prices are kept. */
public class PcmSettings {

    private final PriceMode detailPriceMode;
    private final PriceMode magPriceMode;

    public PcmSettings(PriceMode detailPriceMode, PriceMode magPriceMode) {
        this.detailPriceMode = detailPriceMode;
        this.magPriceMode = magPriceMode;
    }

    public PriceMode getDetailPriceMode() {
        return detailPriceMode;
    }

    public PriceMode getMagPriceMode() {
        return magPriceMode;
    }
}
