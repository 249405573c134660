/*
 * Common-side Fabric entry point; on initialization it only writes a greeting line to the shared
 * logger named by MOD_ID.
 */
package moe.telvetix.alicemagic;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliceMagic implements ModInitializer {
	public static final String MOD_ID = "alice-magic";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("Hello Fabric world!");
	}
}
