/*
 * Handles the session's dispenser, tank and status notifications for a TPcmPetrolClient; run
 * registers one after connecting, and each handler here returns without acting.
 */
package pl.com.galnolix.petrol.pcmclient;

import unnamed.DispenserInfo;
import unnamed.PetrolEventListener;
import unnamed.PetrolStatus;
import unnamed.TankInfo;

/**
 * Implementacja callback'a powiadomień
 * 
 * @see TPcmPetrolClient
 */
class PetrolClientListener
	implements PetrolEventListener
{
	final TPcmPetrolClient client;

	PetrolClientListener(TPcmPetrolClient client)
	{
		this.client = client;
	}

	@Override
	public void onDispensers(DispenserInfo[] dsInfo) { }
	@Override
	public void onTanks(TankInfo[] tankInfo) { }
	@Override
  public void onStatus(PetrolStatus status) { }
}
