package pl.com.galnolix.petrol.pcmclient;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.HoseTotals;

/**
 * Totals for a hose missing from the device totals. Both flags are false and both amounts zero,
 * and isSaleCleared false makes the last HOSE field 'F' with -clearSale.
 */
class NullHose
	implements HoseTotals
{
	private final String hoseCode;
	
	NullHose(final String hoseCode) {
		this.hoseCode = hoseCode; 
	}
	
	@Override
	public String getHoseCode()
	{
		return this.hoseCode;
	}

	@Override
	public Amount getTotalQuantity()
	{
		return AmountFactory.ZERO; 
	}

	@Override
	public Amount getSaleQuantity()
	{
		return AmountFactory.ZERO; 
	}

	@Override
	public boolean isSaleCleared()
	{
		return false;
	}

	@Override
	public boolean isTotalQuantity()
	{
		return false;
	}

	@Override
	public boolean isSaleQuantity()
	{
		return false;
	}
}
