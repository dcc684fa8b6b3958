/*
 * Stands in for a tank that has no matching state from the device; TPcmPetrolClient.findTankState
 * returns it in that case. Identity comes from the wrapped Tank: fuel barcode, code and number.
 * Every measurement is zero, every presence flag false and the density level 0, so the tank's line
 * is still written, with F flags and zero readings.
 */
package pl.com.galnolix.petrol.pcmclient;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.Tank;
import unnamed.TankState;

class NullTank
	implements TankState
{
	private final Tank tank;
	
	NullTank(final Tank tank) {
		this.tank = tank;
	}
	
	@Override
	public String getFuelBarcode()
	{
		return this.tank.getFuelBarcode();
	}

	@Override
	public int getFuelLevelMm()
	{
		return 0;
	}

	@Override
	public Amount getFuelQuantity()
	{
		return AmountFactory.ZERO;
	}

	@Override
	public Amount getFuelQuantity15()
	{
		return AmountFactory.ZERO;
	}

	@Override
	public String getTankCode()
	{
		return this.tank.getCode();
	}

	@Override
	public int getTankNumber()
	{
		return this.tank.getTankNumber();
	}

	@Override
	public Amount getTemperature()
	{
		return AmountFactory.ZERO;
	}

	@Override
	public int getWaterLevelMm()
	{
		return 0;
	}

	@Override
	public Amount getWaterQuantity()
	{
		return AmountFactory.ZERO;
	}

	@Override
  public Amount getStoredVolume() {
	  return AmountFactory.ZERO;
  }
	
	@Override
	public boolean isFuelLevelMmPresent()
	{
		return false;
	}

	@Override
	public boolean isFuelQuantityPresent()
	{
		return false;
	}

	@Override
	public boolean isFuelQuantity15Present()
	{
		return false;
	}

	@Override
	public boolean isWaterLevelPresent()
	{
		return false;
	}

	@Override
	public boolean isWaterQuantityPresent()
	{
		return false;
	}

	@Override
	public boolean isTemperaturePresent()
	{
		return false;
	}

  /**
   * Being false makes formatTank compute the volume with TankVolumes.compute from these zero
   * values instead of reading getStoredVolume.
   */
  @Override
  public boolean isStoredVolume() {
	  return false;
  }
  
	@Override
  public int getDensityLevel()
  {
    return 0;
  }
}
