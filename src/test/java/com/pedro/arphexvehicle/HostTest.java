/*
 * Base class for every test here. It loads the mod once per JVM from a deleted config file and
 * registers a living-tick listener that forwards each entity to the replaceable duringLivingTick
 * hook. Each test gets a new server level whose entities are discarded afterwards. The helpers
 * spawn entities, mount pilots, tick the level, read the config and capture console output.
 */
package com.pedro.arphexvehicle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the mod on the stand-in host as Forge would, from a fresh config file, and gives each test
 * a new server level whose entities are removed afterwards.
 */
abstract class HostTest {
    static final Path CONFIG = Path.of("config", "arphex_vehicle_damage_patch.toml");
    private static boolean loaded;
    /** Runs inside each living tick, as other code of the game would between the tick's phases. */
    static Consumer<LivingEntity> duringLivingTick = entity -> { };
    Level level;

    @BeforeAll
    static void startGame() throws Exception {
        if (loaded) return;
        loaded = true;
        // Deleting the file makes the mod start from a config it writes itself.
        Files.deleteIfExists(CONFIG);
        ModLoader.load(ArPhExVehicleDamagePatch.class);
        MinecraftForge.EVENT_BUS.register(HostTest.class);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Calls whatever hook the current test installed; the default does nothing.
        duringLivingTick.accept(event.getEntity());
    }

    @BeforeEach
    void newLevel() {
        level = new Level(false);
    }

    @AfterEach
    void clearLevel() {
        // Resets the hook so one test's hook cannot leak into the next.
        duringLivingTick = entity -> { };
        for (Entity entity : level.getEntities()) entity.discard();
        // The tick after discard lets the level act on the removals.
        level.tick();
    }

    <T extends Entity> T spawn(T entity, double x, double y, double z) {
        entity.setPos(x, y, z);
        // A spawn the level refuses fails the test right here.
        assertTrue(level.addFreshEntity(entity));
        return entity;
    }

    Player rider(Entity vehicle) {
        // The player appears at the vehicle's position before mounting it.
        Player player = spawn(new Player(level), vehicle.getX(), vehicle.getY(), vehicle.getZ());
        player.startRiding(vehicle);
        return player;
    }

    void tick(int times) {
        // Ticks only this test's level; other Level instances are not advanced.
        for (int i = 0; i < times; i++) level.tick();
    }

    static VehiclePatchConfig config() {
        return VehiclePatchConfig.get();
    }

    static String log(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush sends every println straight into the buffer.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        // Echoes the captured text to the real console after restoring it, then returns the text
        // for assertions.
        original.print(buffer);
        return buffer.toString();
    }
}
