/*
 * Drives spider moths to grab player-occupied vehicles on the logical server, all through
 * reflection. Entities are sorted into static registries as they join a level. On the end phase of
 * each server level tick the registries are pruned, stale vehicle grab marks are cleared, and
 * every live moth is stepped through a small state machine held in MothState. A moth that reaches
 * an occupied ground vehicle or helicopter latches on for a fixed number of ticks, raising a grab
 * count kept in the vehicle's persistent data, and is then released with a per-moth cooldown. The
 * giant blue variant latches once and, on release, flings a helicopter sideways or ejects a ground
 * vehicle's driver, while Diabolos entities are only registered and pruned.
 */
package com.pedro.arphexvehicle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "arphex_vehicle_damage_patch")
public final class SpiderMothVehicleUpdateEvents {
    private static final String PREFIX = "[ArPhEx Vehicle Damage 2.9.7] ";

    private static final String SPIDER_MOTH = "net.arphex.entity.SpiderMothEntity";
    private static final String DIABOLOS = "net.arphex.entity.DiabolosDecimatorEntity";
    private static final String GRAB_COUNT = "arphex_vehicle_moth_grab_count";
    private static final String LAST_GRAB_TIME = "arphex_vehicle_moth_last_grab_time";

    /**
     * 45 seconds at 20 ticks per second, i.e. 900 ticks; a vehicle's grab count survives only
     * while its last grab is younger than this.
     */
    private static final int MARK_RESET_TICKS = 45 * 20;
    /**
     * Latch lengths and cooldowns are in ticks: a normal moth holds on for 60 ticks and may retry
     * 240 ticks after release, while the giant holds for 50 and waits 400.
     */
    private static final int LATCH_TICKS = 60;
    private static final int GIANT_LATCH_TICKS = 50;
    private static final int SAME_MOTH_RETRY_TICKS = 12 * 20;
    private static final int GIANT_RETRY_TICKS = 20 * 20;
    /**
     * Moths farther than this from their target's vehicle are neither latched nor steered toward
     * it.
     */
    private static final double MAX_ACQUIRE_DISTANCE = 72.0D;
    private static final float GRAB_DAMAGE_FRACTION = 0.05F;

    /**
     * Registries filled by onEntityJoin and pruned every tick; concurrent key sets let joins and
     * tick-time pruning overlap without ConcurrentModificationException.
     */
    private static final Set<Object> MOTHS = ConcurrentHashMap.newKeySet();
    private static final Set<Object> DIABOLOS_ENTITIES = ConcurrentHashMap.newKeySet();
    private static final Set<Object> VEHICLES = ConcurrentHashMap.newKeySet();
    private static final Set<Object> PLAYERS = ConcurrentHashMap.newKeySet();
    /**
     * Per-entity state keyed by object identity rather than equals. These are synchronized
     * wrappers, which is why cleanup holds each map's lock while removing through its key view.
     */
    private static final Map<Object, MothState> MOTH_STATES = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<Object, DiabolosState> DIABOLOS_STATES = Collections.synchronizedMap(new IdentityHashMap<>());

    private SpiderMothVehicleUpdateEvents() {
    }

    /**
     * Puts each joining entity into at most one registry, checked in the order moth, Diabolos,
     * vehicle, player. Moth and Diabolos must match the exact class name, so their subclasses fall
     * through, while players are found by walking superclasses. Null entities and client-side
     * joins are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        Object entity = ReflectionBridge.eventEntity(event);
        Object level = ReflectionBridge.eventLevel(event);
        if (entity == null || !ReflectionBridge.isLogicalServerLevel(level)) {
            return;
        }
        String className = entity.getClass().getName();
        if (SPIDER_MOTH.equals(className)) {
            MOTHS.add(entity);
            System.out.println(PREFIX + "Spider Moth vehicle-sabotage controller attached.");
        } else if (DIABOLOS.equals(className)) {
            DIABOLOS_ENTITIES.add(entity);
            System.out.println(PREFIX + "Diabolos native attack cycle preserved: yellow volleys and all original attacks remain under ArPhEx control.");
        } else if (ReflectionBridge.isSbwVehicle(entity)) {
            VEHICLES.add(entity);
        } else if (isPlayer(entity)) {
            PLAYERS.add(entity);
        }
    }

    /**
     * Acts only in the end phase and only for server levels. Registries are pruned before anything
     * reads them, and vehicle marks expire before moths tick, so a grab in the same tick already
     * sees a reset count.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event == null || !ReflectionBridge.isEndPhase(event)) {
            return;
        }
        Object level = ReflectionBridge.eventLevel(event);
        if (!ReflectionBridge.isLogicalServerLevel(level)) {
            return;
        }

        // Game time drives every timer here; the registries are shared across all levels, hence
        // the belongsToLevel filter in each loop.
        long gameTime = gameTime(level);
        cleanup(MOTHS, level);
        cleanup(DIABOLOS_ENTITIES, level);
        cleanup(VEHICLES, level);
        cleanup(PLAYERS, level);

        for (Object vehicle : snapshot(VEHICLES)) {
            if (ReflectionBridge.belongsToLevel(vehicle, level)) {
                expireVehicleMark(vehicle, gameTime);
            }
        }
        for (Object moth : snapshot(MOTHS)) {
            if (ReflectionBridge.belongsToLevel(moth, level)) {
                tickMoth(moth, level, gameTime);
            }
        }
        for (Object diabolos : snapshot(DIABOLOS_ENTITIES)) {
            if (ReflectionBridge.belongsToLevel(diabolos, level)) {
                tickDiabolos(diabolos, gameTime);
            }
        }
    }

    /**
     * Clears a vehicle's grab mark once it is 900 or more ticks old. A missing timestamp reads as
     * a large negative default and a timestamp ahead of the current time also counts as stale, so
     * both reset. Example: last grab at 1000 keeps the mark at time 1899 and clears it at 1900.
     */
    private static void expireVehicleMark(Object vehicle, long gameTime) {
        int count = (int) Math.round(ReflectionBridge.persistentDouble(vehicle, GRAB_COUNT, 0.0D));
        if (count <= 0) {
            return;
        }
        long last = ReflectionBridge.persistentLong(vehicle, LAST_GRAB_TIME, Long.MIN_VALUE / 4L);
        if (last > 0L && gameTime >= last && gameTime - last < MARK_RESET_TICKS) {
            return;
        }
        ReflectionBridge.putPersistentDouble(vehicle, GRAB_COUNT, 0.0D);
        ReflectionBridge.putPersistentLong(vehicle, LAST_GRAB_TIME, 0L);
        System.out.println(PREFIX + "SPIDER MOTH VEHICLE MARK RESET: 45 seconds elapsed without another grab.");
    }

    /**
     * One step of the moth state machine. A latched moth only maintains its latch. Otherwise it
     * must be off cooldown and have an attack target riding an occupied eligible vehicle within 72
     * blocks, and it is then either latched or pushed toward that vehicle.
     */
    private static void tickMoth(Object moth, Object level, long gameTime) {
        if (moth == null || ReflectionBridge.isRemoved(moth)) {
            return;
        }
        MothState state = MOTH_STATES.get(moth);
        if (state == null) {
            state = new MothState();
            MOTH_STATES.put(moth, state);
        }

        boolean giant = isGiantBlue(moth);
        // The one-shot giant flag is cleared whenever the moth is not giant, so a later return to
        // the giant state can throw again.
        if (!giant) {
            state.giantAttackConsumed = false;
        }
        if (state.vehicle != null) {
            maintainLatch(moth, state, gameTime);
            return;
        }
        if (giant && state.giantAttackConsumed) {
            return;
        }
        if (gameTime < state.nextGrabTime) {
            return;
        }

        Object vehicle = findTargetVehicle(moth, level);
        if (!eligibleVehicle(vehicle)) {
            return;
        }
        double distance = ReflectionBridge.distance(moth, vehicle);
        if (!Double.isFinite(distance) || distance > MAX_ACQUIRE_DISTANCE) {
            return;
        }
        double width = ReflectionBridge.entityWidth(vehicle);
        // Reach grows with vehicle width but never drops below 3.8: width 2 gives max(3.8, 3.0) =
        // 3.8, and width 5 gives 4.8.
        double grabDistance = Math.max(3.8D, width * 0.6D + 1.8D);
        if (distance <= grabDistance) {
            beginLatch(moth, vehicle, state, gameTime);
            return;
        }

        // Launch impulses are throttled to every 2nd tick for the giant and every 5th tick for a
        // normal moth; floorMod with a positive divisor never yields a negative remainder.
        if (Math.floorMod(gameTime, giant ? 2 : 5) != 0) {
            return;
        }
        if (giant) {
            stopNavigation(moth);
            ReflectionBridge.launchToward(moth, vehicle, 1.25D, 0.04D, 1.65D);
        } else {
            ReflectionBridge.launchToward(moth, vehicle, 0.82D, -0.06D, 1.05D);
        }
    }

    /**
     * Only the moth's current attack target counts: that target's root vehicle must be eligible,
     * in this level, and carry at least one registered player.
     */
    private static Object findTargetVehicle(Object moth, Object level) {
        Object target = ReflectionBridge.mobTarget(moth);
        Object vehicle = ReflectionBridge.rootVehicle(target);
        if (!eligibleVehicle(vehicle) || !ReflectionBridge.belongsToLevel(vehicle, level)) {
            return null;
        }
        return hasOccupant(vehicle, level) ? vehicle : null;
    }

    /**
     * maintainLatch re-checks this every latched tick, so a vehicle that is removed or stops
     * qualifying ends the latch early.
     */
    private static boolean eligibleVehicle(Object vehicle) {
        return vehicle != null && !ReflectionBridge.isRemoved(vehicle) && ReflectionBridge.isSbwVehicle(vehicle)
                && (ReflectionBridge.isGroundVehicle(vehicle) || ReflectionBridge.isHelicopter(vehicle));
    }

    private static boolean hasOccupant(Object vehicle, Object level) {
        return findRider(vehicle, level, false) != null;
    }

    /**
     * Saves the moth's physics and gravity flags for releaseMoth to restore, then pins the moth.
     * For a normal moth the vehicle's stored count restarts at 0 if stale, then is incremented and
     * capped at 3. The third grab plays the stab animation and clears the mark, so the next cycle
     * starts at 1. Example: a stored 2 from 300 ticks ago gives 3 and a reset, while a stored 2
     * from 1000 ticks ago gives 1.
     */
    private static void beginLatch(Object moth, Object vehicle, MothState state, long gameTime) {
        boolean giant = isGiantBlue(moth);
        state.vehicle = vehicle;
        state.giantThrow = giant;
        state.latchTicks = giant ? GIANT_LATCH_TICKS : LATCH_TICKS;
        state.originalNoPhysics = readBooleanField(moth, "noPhysics", "f_19817_");
        state.originalNoGravity = readNoGravity(moth);
        // A fixed angle per moth, taken from its identity hash and reused by placeOnVehicle each
        // tick so the moth keeps to one side of the vehicle. Hash 10 gives 6.18034 % 1 = 0.18034,
        // times 2π, about 1.133 radians.
        state.angle = System.identityHashCode(moth) * 0.61803398875D % 1.0D * Math.PI * 2.0D;

        setNoPhysics(moth, true);
        setNoGravity(moth, true);
        stopNavigation(moth);

        if (giant) {
            // A giant latch keeps grabNumber at 0 and never reads or writes the vehicle's grab
            // mark.
            state.grabNumber = 0;
            setProcedureAnimation(moth, "animation.spider_moth_dweller.fullgrab");
            placeOnVehicle(moth, vehicle, state);
            System.out.println(PREFIX + "GIANT BLUE SPIDER MOTH LATCH: vehicle=" + vehicle.getClass().getName()
                    + ", no hull damage; horizontal throw armed.");
            return;
        }

        long last = ReflectionBridge.persistentLong(vehicle, LAST_GRAB_TIME, Long.MIN_VALUE / 4L);
        int count = (int) Math.round(ReflectionBridge.persistentDouble(vehicle, GRAB_COUNT, 0.0D));
        if (last <= 0L || gameTime < last || gameTime - last >= MARK_RESET_TICKS) {
            count = 0;
        }
        count = Math.min(3, Math.max(0, count) + 1);
        // The new count is stored before the grab consequences run and before a third grab clears
        // it again.
        ReflectionBridge.putPersistentDouble(vehicle, GRAB_COUNT, count);
        ReflectionBridge.putPersistentLong(vehicle, LAST_GRAB_TIME, gameTime);
        state.grabNumber = count;
        setProcedureAnimation(moth, count == 3 ? "animation.spider_moth_dweller.fullstab" : "animation.spider_moth_dweller.fullgrab");
        applyGrabConsequences(moth, vehicle, count);
        if (count >= 3) {
            ReflectionBridge.putPersistentDouble(vehicle, GRAB_COUNT, 0.0D);
            ReflectionBridge.putPersistentLong(vehicle, LAST_GRAB_TIME, 0L);
        }
        placeOnVehicle(moth, vehicle, state);
        System.out.println(PREFIX + "SPIDER MOTH GRAB " + count + "/3: vehicle=" + vehicle.getClass().getName()
                + ", reset=45s, hullDamage=5%.");
        if (count >= 3) {
            System.out.println(PREFIX + "SPIDER MOTH SABOTAGE CYCLE COMPLETE: next normal grab starts again at 1/3.");
        }
    }

    /**
     * Re-applies no-physics, no-gravity and stopped navigation on every latched tick rather than
     * trusting the values set in beginLatch. The riding animation starts when latchTicks equals
     * the total minus 28, i.e. at 32 of 60 or 22 of 50, on the 29th maintained tick. Release comes
     * when the counter reaches zero.
     */
    private static void maintainLatch(Object moth, MothState state, long gameTime) {
        Object vehicle = state.vehicle;
        if (!eligibleVehicle(vehicle) || ReflectionBridge.isRemoved(moth)) {
            releaseMoth(moth, state, gameTime, false);
            return;
        }
        setNoPhysics(moth, true);
        setNoGravity(moth, true);
        stopNavigation(moth);
        placeOnVehicle(moth, vehicle, state);
        int total = state.giantThrow ? GIANT_LATCH_TICKS : LATCH_TICKS;
        if (state.latchTicks == total - 28) {
            setProcedureAnimation(moth, "animation.spider_moth_dweller.riding");
        }
        state.latchTicks--;
        if (state.latchTicks <= 0) {
            releaseMoth(moth, state, gameTime, true);
        }
    }

    /**
     * Sets the moth on a circle around the vehicle's position at the stored angle. Width and
     * height are floored at 1 and the radius is capped at 2.8. A vehicle 4 wide and 2 high gives
     * radius min(2.8, 1.63) = 1.63 and a lift of max(0.8, 1.16) = 1.16; a helicopter uses 72% of
     * its height instead of 58%.
     */
    private static void placeOnVehicle(Object moth, Object vehicle, MothState state) {
        double[] pos = ReflectionBridge.position(vehicle);
        double width = Math.max(1.0D, ReflectionBridge.entityWidth(vehicle));
        double height = Math.max(1.0D, ReflectionBridge.entityHeight(vehicle));
        double radius = Math.min(2.8D, width * 0.32D + 0.35D);
        double x = pos[0] + Math.cos(state.angle) * radius;
        double z = pos[2] + Math.sin(state.angle) * radius;
        double y = pos[1] + Math.max(0.8D, height * (ReflectionBridge.isHelicopter(vehicle) ? 0.72D : 0.58D));
        setPosition(moth, x, y, z);
    }

    /**
     * Always restores the saved flags, clears the animation and ends the latch. Only a latch that
     * ran its full length applies the giant throw and pushes the moth off a vehicle that still
     * exists. The cooldown is counted from release: 240 ticks for a normal moth, 400 for a giant.
     */
    private static void releaseMoth(Object moth, MothState state, long gameTime, boolean successfulCycle) {
        Object vehicle = state.vehicle;
        boolean giant = state.giantThrow;
        if (successfulCycle && giant && vehicle != null && !ReflectionBridge.isRemoved(vehicle)) {
            applyGiantThrow(moth, vehicle, state);
            // tickMoth refuses new giant latches while this is set, until the moth stops being
            // giant.
            state.giantAttackConsumed = true;
        }
        setNoPhysics(moth, state.originalNoPhysics);
        setNoGravity(moth, state.originalNoGravity);
        clearProcedureAnimation(moth);
        if (successfulCycle && vehicle != null && !ReflectionBridge.isRemoved(vehicle)) {
            ReflectionBridge.pushAway(moth, vehicle, giant ? 1.35D : 1.05D, giant ? 0.45D : 0.36D);
        }
        state.vehicle = null;
        state.latchTicks = 0;
        state.grabNumber = 0;
        state.giantThrow = false;
        state.nextGrabTime = gameTime + (giant ? GIANT_RETRY_TICKS : SAME_MOTH_RETRY_TICKS);
        if (successfulCycle) {
            if (giant) {
                System.out.println(PREFIX + "GIANT BLUE SPIDER MOTH RELEASE: transformation throw completed; no repeat until the growth state ends.");
            } else {
                System.out.println(PREFIX + "SPIDER MOTH RELEASE: same moth retry in 12s; unfinished vehicle mark remains for 45s.");
            }
        }
    }

    /**
     * For a helicopter, horizontal velocity becomes 2.25 along the moth's angle and only a
     * downward vertical part is kept: min(0, vy) turns a climb of 0.4 into 0 and keeps a fall of
     * -0.3. For a ground vehicle the seat-0 rider is dismounted and pushed away. Other vehicle
     * types are left alone.
     */
    private static void applyGiantThrow(Object moth, Object vehicle, MothState state) {
        if (ReflectionBridge.isHelicopter(vehicle)) {
            double[] velocity = ReflectionBridge.velocity(vehicle);
            double keepVertical = velocity == null || velocity.length < 3 ? 0.0D : Math.min(0.0D, velocity[1]);
            double planarSpeed = 2.25D;
            AdvancedRuntime.setVelocity(vehicle,
                    Math.cos(state.angle) * planarSpeed,
                    keepVertical,
                    Math.sin(state.angle) * planarSpeed);
            System.out.println(PREFIX + "GIANT BLUE SPIDER MOTH THROW: helicopter hurled horizontally, hull and engines untouched.");
            return;
        }
        if (ReflectionBridge.isGroundVehicle(vehicle)) {
            Object driver = findRider(vehicle, ReflectionBridge.level(vehicle), true);
            if (driver != null) {
                stopRiding(driver);
                ReflectionBridge.pushAway(driver, vehicle, 2.6D, 0.55D);
                System.out.println(PREFIX + "GIANT BLUE SPIDER MOTH THROW: driver ejected and launched far from the vehicle.");
            } else {
                System.out.println(PREFIX + "GIANT BLUE SPIDER MOTH THROW: no driver seat occupant found.");
            }
        }
    }

    private static boolean isGiantBlue(Object moth) {
        return SpiderMothAttackCoordinator.isExclusiveBlue(moth);
    }

    private static void applyGrabConsequences(Object moth, Object vehicle, int count) {
        SpiderMothAttackCoordinator.applyNormalGrab(moth, vehicle, count);
    }

    /**
     * Scans registered players in this level whose root vehicle is this exact object. Seat index 0
     * counts as the driver and is returned at once; without requireDriver, the first matching
     * rider is the fallback. A failed getSeatIndex call yields Integer.MIN_VALUE, which never
     * matches seat 0.
     */
    private static Object findRider(Object vehicle, Object level, boolean requireDriver) {
        Object firstPlayer = null;
        for (Object player : snapshot(PLAYERS)) {
            if (player == null || ReflectionBridge.isRemoved(player) || !ReflectionBridge.belongsToLevel(player, level)) {
                continue;
            }
            if (ReflectionBridge.rootVehicle(player) != vehicle) {
                continue;
            }
            if (firstPlayer == null) {
                firstPlayer = player;
            }
            int seat = intResult(invoke(vehicle, new String[]{"getSeatIndex"}, player), Integer.MIN_VALUE);
            if (seat == 0) {
                return player;
            }
        }
        return requireDriver ? null : firstPlayer;
    }

    private static void breakMainEngine(Object vehicle) {
        invoke(vehicle, new String[]{"setMainEngineHealth"}, 0.0F);
        invoke(vehicle, new String[]{"setMainEngineDamaged"}, true);
        ReflectionBridge.damageMainEngineToFraction(vehicle, 0.0D);
        System.out.println(PREFIX + "SPIDER MOTH SABOTAGE: main vehicle engine destroyed.");
    }

    private static void breakSubEngine(Object vehicle) {
        invoke(vehicle, new String[]{"setSubEngineHealth"}, 0.0F);
        invoke(vehicle, new String[]{"setSubEngineDamaged"}, true);
        System.out.println(PREFIX + "SPIDER MOTH SABOTAGE: tail/sub engine destroyed.");
    }

    private static void tickDiabolos(Object diabolos, long gameTime) {
        // Intentionally empty: Diabolos attacks stay under native ArPhEx control.
    }

    private static boolean setSyncedInt(Object entity, String fieldName, int value) {
        try {
            Field accessorField = findField(entity.getClass(), fieldName);
            if (accessorField == null) {
                return false;
            }
            accessorField.setAccessible(true);
            Object key = accessorField.get(null);
            Object data = invoke(entity, new String[]{"getEntityData", "m_20088_"});
            if (data == null || key == null) {
                return false;
            }
            Object result = invoke(data, new String[]{"set", "m_135381_"}, key, value);
            return result != InvocationFailure.INSTANCE;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * If the level call fails, the failure marker is not a Number, so wall-clock milliseconds
     * divided by 50 stand in as ticks at 20 per second.
     */
    private static long gameTime(Object level) {
        Object value = invoke(level, new String[]{"getGameTime", "m_46467_"});
        return value instanceof Number number ? number.longValue() : System.currentTimeMillis() / 50L;
    }

    /**
     * Drops null or removed entities from any level, but checks liveness only for entities in the
     * ticking level. Both state maps are pruned on every call, under their locks, because
     * iterating a synchronized map's view requires holding it.
     */
    private static void cleanup(Set<Object> registry, Object level) {
        registry.removeIf(entity -> entity == null || ReflectionBridge.isRemoved(entity)
                || (ReflectionBridge.belongsToLevel(entity, level) && !isAlive(entity)));
        synchronized (MOTH_STATES) {
            MOTH_STATES.keySet().removeIf(key -> key == null || ReflectionBridge.isRemoved(key));
        }
        synchronized (DIABOLOS_STATES) {
            DIABOLOS_STATES.keySet().removeIf(key -> key == null || ReflectionBridge.isRemoved(key));
        }
    }

    /**
     * Any result other than a Boolean, including the failure marker, counts as alive, so a failed
     * call keeps the entity registered.
     */
    private static boolean isAlive(Object entity) {
        Object value = invoke(entity, new String[]{"isAlive", "m_6084_"});
        return !(value instanceof Boolean alive) || alive;
    }

    /**
     * Matches by class name up the superclass chain, so any subclass of the player class counts;
     * null gives false.
     */
    private static boolean isPlayer(Object entity) {
        for (Class<?> type = entity == null ? null : entity.getClass(); type != null; type = type.getSuperclass()) {
            if ("net.minecraft.world.entity.player.Player".equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    private static void stopNavigation(Object mob) {
        Object navigation = invoke(mob, new String[]{"getNavigation", "m_21573_"});
        if (navigation != null) {
            invoke(navigation, new String[]{"stop", "m_26573_"});
        }
    }

    private static void stopRiding(Object entity) {
        invoke(entity, new String[]{"stopRiding", "m_8127_"});
    }

    private static void setPosition(Object entity, double x, double y, double z) {
        // Names are tried in order until one can be called with three doubles.
        invoke(entity, new String[]{"setPos", "m_6034_", "teleportTo", "m_6021_"}, x, y, z);
    }

    private static void setNoGravity(Object entity, boolean value) {
        invoke(entity, new String[]{"setNoGravity", "m_20242_"}, value);
    }

    private static boolean readNoGravity(Object entity) {
        Object value = invoke(entity, new String[]{"isNoGravity", "m_20160_"});
        // A failed or non-Boolean result reads as false, and that is the value releaseMoth later
        // restores.
        return value instanceof Boolean bool && bool;
    }

    private static void setNoPhysics(Object entity, boolean value) {
        writeBooleanField(entity, value, "noPhysics", "f_19817_");
    }

    /**
     * Sets the animation both through the field and through a setAnimation method; whichever one
     * is missing is silently skipped.
     */
    private static void setProcedureAnimation(Object entity, String value) {
        writeField(entity, "animationprocedure", value);
        invoke(entity, new String[]{"setAnimation"}, value);
    }

    private static void clearProcedureAnimation(Object entity) {
        writeField(entity, "animationprocedure", "empty");
        invoke(entity, new String[]{"setAnimation"}, "undefined");
    }

    private static boolean readBooleanField(Object instance, String... names) {
        return ReflectionCache.readBooleanPrimitive(instance, names);
    }

    private static void writeBooleanField(Object instance, boolean value, String... names) {
        ReflectionCache.setBooleanFieldVoid(instance, value, names);
    }

    /**
     * Null targets, missing fields and reflective errors are ignored, so a write that cannot
     * happen has no effect.
     */
    private static void writeField(Object target, String name, Object value) {
        if (target == null) {
            return;
        }
        try {
            Field field = findField(target.getClass(), name);
            if (field != null) {
                field.setAccessible(true);
                field.set(target, value);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static Field findField(Class<?> type, String name) {
        return ReflectionCache.findField(type, name);
    }

    /**
     * Calls the first name whose compatible method exists and invokes without throwing; a Class
     * target means a static call. Returns null for a null target, the method's own result on
     * success (null for void), and InvocationFailure.INSTANCE when every name fails, so callers
     * can tell failure apart from a real null.
     */
    private static Object invoke(Object target, String[] names, Object... args) {
        if (target == null) {
            return null;
        }
        Class<?> type = target instanceof Class<?> cls ? cls : target.getClass();
        Object instance = target instanceof Class<?> ? null : target;
        for (String name : names) {
            Method method = findCompatibleMethod(type, name, args);
            if (method != null) {
                try {
                    method.setAccessible(true);
                    return method.invoke(instance, args);
                } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                }
            }
        }
        return InvocationFailure.INSTANCE;
    }

    private static Method findCompatibleMethod(Class<?> type, String name, Object[] args) {
        return ReflectionCache.findCompatibleMethod(type, name, args);
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return type;
    }

    /**
     * Non-numeric results, including null and the failure marker, give the fallback.
     */
    private static int intResult(Object value, int fallback) {
        return value instanceof Number number ? number.intValue() : fallback;
    }

    /**
     * Copies the set into a list so the tick loops walk a fixed snapshot while entities may still
     * join.
     */
    private static List<Object> snapshot(Set<Object> source) {
        Object[] array = source.toArray();
        List<Object> out = new ArrayList<>(array.length);
        for (Object value : array) {
            out.add(value);
        }
        return out;
    }

    private static MothState createMothState(Object moth) {
        return new MothState();
    }

    private static DiabolosState createDiabolosState(Object diabolos) {
        return new DiabolosState();
    }

    /**
     * Per-moth latch state. vehicle is set in beginLatch and cleared in releaseMoth, and
     * latchTicks counts down to release. nextGrabTime is the earliest game time for a new grab,
     * and the two original flags are what release restores.
     */
    private static final class MothState {
        Object vehicle;
        int latchTicks;
        int grabNumber;
        long nextGrabTime;
        boolean originalNoPhysics;
        boolean originalNoGravity;
        boolean giantThrow;
        boolean giantAttackConsumed;
        double angle;
    }

    private static final class DiabolosState {
        boolean active;
        int boostSteps;
    }

    /**
     * Sentinel returned by invoke when no listed method could be called, distinct from a genuine
     * null result.
     */
    private enum InvocationFailure {
        INSTANCE
    }
}
