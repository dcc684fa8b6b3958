/*
 * Holds the live state of one numbered dispenser: fuel, hose and tank, the booking POS, the
 * amount, price and value being dispensed, its status, and a list of further DispenserState
 * objects waiting behind it. Most accessors are synchronized on the instance, so setStatus can
 * change several fields under one lock. Moving to READY clears the transaction data and the queue.
 * getPrice derives a price from value and amount when none was set.
 */
package unnamed;

import java.util.ArrayList;

public class DispenserState {

	private int dispenserNumber;

	private String tankCode;

	private String hoseCode;

	private String bookingPosId;

	private String dispenserLabel;

	/**
	 * Starts empty rather than null and is not touched by the READY reset, so a tag survives
	 * between transactions.
	 */
	private String userTag = "";

	private volatile String fuelName = "";
	private volatile String fuelCode = "";
	private volatile Amount amount = AmountFactory.ZERO;
	private volatile Amount price = AmountFactory.ZERO;
	private volatile Amount value = AmountFactory.ZERO;
	private volatile Amount total = AmountFactory.ZERO;

	// Stan dystrybutora
	private volatile DispenserStatus status = DispenserStatus.READY;

	private volatile String lockTime = "";

	// Eventy oczekujące
	private volatile ArrayList<DispenserState> queue = new ArrayList<DispenserState>();


	public DispenserState(int dispNumber)
	{
		this.dispenserNumber = dispNumber;
	}

	public synchronized String getBookingPosId() {
		return bookingPosId;
	}

	public synchronized void setBookingPosId(String value) {
		bookingPosId = value;
	}

	public synchronized int getDispenserNumber() {
		return dispenserNumber;
	}

	public synchronized String getHoseCode() {
		return hoseCode;
	}

	public synchronized void setHoseCode(String value) {
		hoseCode = value;
	}

	public synchronized String getTankCode() {
		return tankCode;
	}

	public synchronized void setTankCode(String value) {
		tankCode = value;
	}

	public synchronized void setDispenserLabel(String value) {
		dispenserLabel = value;
	}

	public synchronized String getUserTag() {
		return userTag;
	}

	public synchronized void setUserTag(String value) {
		userTag = value;
	}

	public synchronized String getFuelName() {
		return this.fuelName;
	}

	public void setFuelName(String fuelName) {
		this.fuelName = fuelName;
	}

	public synchronized String getFuelCode() {
		return fuelCode;
	}

	public synchronized void setFuelCode(String fuelCode) {
		this.fuelCode = fuelCode;
	}

	public synchronized Amount getAmount() {
		return this.amount;
	}

	public synchronized void setAmount(Amount amount) {
		this.amount = amount;
	}

	/**
	 * When an amount is present but no price was set, the price is value divided by amount, with 2
	 * passed as divide's second argument; for example, value 100 over amount 40 gives 2.5. With a
	 * zero amount the stored price is returned as is, which avoids dividing by zero.
	 */
	public synchronized Amount getPrice() {

		// bez ceny i przy niezerowej ilości cena wyliczana jest z wartości
		if (!this.amount.isZero()) {
			if (this.price.isZero())
				return this.value.divide(this.amount, 2);

			return this.price;
		}

		return this.price;
	}

	public synchronized void setPrice(Amount price) {
		this.price = price;
	}

	public synchronized Amount getValue() {
		return this.value;
	}

	public synchronized void setValue(Amount value) {
		this.value = value;
	}

	public synchronized DispenserStatus getStatus() {
		return this.status;
	}

	/**
	 * The lock time is stamped only when entering LOCK from another status, so repeated LOCK calls
	 * keep the first time. Switching to READY clears amount, value, total, fuel name, hose, tank,
	 * label, lock time, booking POS and the queue. It leaves fuel code, price and user tag
	 * unchanged.
	 */
	public synchronized void setStatus(DispenserStatus status) {

		if (!this.status.equals(status) && status == DispenserStatus.LOCK)
			this.lockTime = DateTimeUtils.currentTimestamp();

		this.status = status;

		if (this.status == DispenserStatus.READY) {
			this.value = AmountFactory.ZERO;
			this.amount = AmountFactory.ZERO;
			this.total = AmountFactory.ZERO;
			this.fuelName = "";
			this.hoseCode = "";
			this.tankCode = "";
			this.dispenserLabel = "";
			this.lockTime = "";

			bookingPosId = "";

			queue.clear();
		}
	}

	synchronized DispenserState[] getQueue() {
		return queue.toArray(new DispenserState[queue.size()]);
	}

	synchronized void addToQueue(DispenserState i) {
		queue.add(i);
	}

	synchronized void removeFromQueue(DispenserState i) {
		queue.remove(i);
	}
}
