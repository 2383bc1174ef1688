/*
 * Forge event handlers adjust how two boss entities and their projectiles interact with vehicles
 * on server levels. onEntityJoin sorts newly joined entities by id into concurrent static sets.
 * onLevelTick uses those sets to rescale shot speed, break homing near decoys, resolve pending
 * Diabolos charge hull tuning and pull vehicles toward black holes. onProjectileImpact redirects
 * selected boss shots into direct vehicle damage. onLivingTick drives the two bosses' vehicle
 * attacks from their synced state, keeping per-boss state in maps that a once-per-second
 * maintenance pass prunes along with the sets.
 */
package com.pedro.arphexvehicle;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static handlers below on the Forge event bus under this mod id.
 */
@Mod.EventBusSubscriber(modid = "arphex_vehicle_damage_patch")
public final class VehicleDamageEvents {

 private static final String ARACHNOID = "arphex:arachnoid_trisector";
 private static final String DIABOLOS = "arphex:diabolos_decimator";
 private static final String ARACH_CLASS = "net.arphex.entity.ArachnoidTrisectorEntity";
 private static final String DIABOLOS_CLASS = "net.arphex.entity.DiabolosDecimatorEntity";
 private static final String SPHERE_CLASS = "net.arphex.entity.SphereAnimEntity";

 /**
  * Keys of the form "label:entityId", so each kind of log line prints once per label and entity
  * type unless verbose logging is on; nothing in this class removes keys.
  */
 private static final Set<String> ANNOUNCED = ConcurrentHashMap.newKeySet();
 /**
  * Tracked entity objects are added by onEntityJoin and removed by cleanup; concurrent key sets
  * let cleanup remove entries while iterating without a ConcurrentModificationException.
  */
 private static final Set<Object> CHRONO_SHOTS = ConcurrentHashMap.newKeySet();
 private static final Set<Object> GENESIS_SHOTS = ConcurrentHashMap.newKeySet();
 private static final Set<Object> GRAVITON_SHOTS = ConcurrentHashMap.newKeySet();
 private static final Set<Object> SMOKE_DECOYS = ConcurrentHashMap.newKeySet();
 private static final Set<Object> FLARE_DECOYS = ConcurrentHashMap.newKeySet();
 private static final Set<Object> VEHICLES = ConcurrentHashMap.newKeySet();
 private static final Set<Object> BLACK_HOLE_SPHERES = ConcurrentHashMap.newKeySet();
 private static final Set<Object> ENTROPY_CONDUITS = ConcurrentHashMap.newKeySet();
 /**
  * Per-boss state maps, keyed by the boss entity object itself.
  */
 private static final Map<Object, DiabolosChargeAttempt> DIABOLOS_CHARGES = new ConcurrentHashMap<>();
 private static final Map<Object, DirectLaserState> DIRECT_LASERS = new ConcurrentHashMap<>();
 private static final Map<Object, ArachnoidAirLeap> ARACHNOID_AIR_LEAPS = new ConcurrentHashMap<>();
 /**
  * System.nanoTime of the last maintenance run, used by runMaintenanceIfDue to space runs at least
  * one second apart.
  */
 private static volatile long lastMaintenanceNanos;

 private VehicleDamageEvents() {
 }

 /**
  * LOWEST priority makes this listener run after other listeners for the same join event.
  */
 @SubscribeEvent(priority = EventPriority.LOWEST)
 public static void onEntityJoin(EntityJoinLevelEvent event) {
 Object entity = ReflectionBridge.eventEntity(event);
 Object level = ReflectionBridge.eventLevel(event);
 // Only logical-server levels register entities, so client-side copies never enter the sets.
 if (entity == null || !ReflectionBridge.isLogicalServerLevel(level)) {
 return;
 }
 // The first matching branch wins, so an id containing "smoke_decoy" is treated as a decoy even if
 // it would also pass the vehicle check. Decoys are tracked only while the external countermeasure
 // engine is inactive, because the countermeasure passes in onLevelTick are skipped in that case.
 String id = ReflectionBridge.entityId(entity);
 if (id.equals("arphex:chrono_shot")) {
 CHRONO_SHOTS.add(entity);
 // Stores a starting position, the same call the end phase repeats for these shots on every tick.
 ReflectionBridge.rememberPosition(entity);
 } else if (id.equals("arphex:genesis_shot")) {
 GENESIS_SHOTS.add(entity);
 ReflectionBridge.rememberPosition(entity);
 } else if (id.equals("arphex:graviton_shot")) {
 GRAVITON_SHOTS.add(entity);
 ReflectionBridge.rememberPosition(entity);
 } else if (id.contains("smoke_decoy")) {
 if (!ReflectionBridge.externalCountermeasureEngineActive()) {
 SMOKE_DECOYS.add(entity);
 }
 } else if (id.contains("flare_decoy")) {
 if (!ReflectionBridge.externalCountermeasureEngineActive()) {
 FLARE_DECOYS.add(entity);
 }
 } else if (ReflectionBridge.isSbwVehicle(entity)) {
 VEHICLES.add(entity);
 } else if (id.equals("arphex:sphere_anim")) {
 BLACK_HOLE_SPHERES.add(entity);
 } else if (id.equals("arphex:entropy_conduit")) {
 ENTROPY_CONDUITS.add(entity);
 }
 }

 @SubscribeEvent(priority = EventPriority.LOWEST)
 public static void onLevelTick(TickEvent.LevelTickEvent event) {
 // The tank slam bridge receives every level tick before any phase, side or config filtering.
 TankSlamRuntimeBridge.onLevelTick(event);
 boolean startPhase = ReflectionBridge.isStartPhase(event);
 boolean endPhase = ReflectionBridge.isEndPhase(event);
 if (!startPhase && !endPhase) {
 return;
 }
 Object level = ReflectionBridge.eventLevel(event);
 if (!ReflectionBridge.isLogicalServerLevel(level)) {
 return;
 }
 VehiclePatchConfig config = VehiclePatchConfig.get();

 // Maintenance runs before the enabled check, so the sets are still pruned when the patch is
 // switched off.
 if (endPhase) {
 runMaintenanceIfDue();
 }

 if (!config.enabled) {
 return;
 }

 boolean externalCountermeasureEngineActive =
 ReflectionBridge.externalCountermeasureEngineActive();

 // Speed enforcement runs in both the start and the end phase event of each tick. Genesis shots
 // are not speed-tuned.
 processProjectileSpeed(
 CHRONO_SHOTS,
 level,
 config.chronoShotSpeedMultiplier,
 "ARACHNOID CHRONOSHOT SPEED",
 config);
 processProjectileSpeed(
 GRAVITON_SHOTS,
 level,
 config.gravitonShotSpeedMultiplier,
 "DIABOLOS GRAVITON SHOT SPEED",
 config);

 // Countermeasure checks run only in the start phase, against positions that the previous end
 // phase recorded.
 if (startPhase && !externalCountermeasureEngineActive && config.smokeBreaksChronoHoming) {
 processCountermeasure(
 CHRONO_SHOTS,
 SMOKE_DECOYS,
 level,
 config.smokeCountermeasureRadius,
 config.smokeDeviationDegrees,
 "SMOKE COUNTERMEASURE / CHRONOSHOT",
 true,
 config);
 }
 // Flares break both Genesis and Graviton shots using the same radius and deflection.
 if (startPhase && !externalCountermeasureEngineActive && config.flaresBreakDiabolosHoming) {
 processCountermeasure(
 GENESIS_SHOTS,
 FLARE_DECOYS,
 level,
 config.flareCountermeasureRadius,
 config.flareDeviationDegrees,
 "FLARE COUNTERMEASURE / GENESIS SHOT",
 true,
 config);
 processCountermeasure(
 GRAVITON_SHOTS,
 FLARE_DECOYS,
 level,
 config.flareCountermeasureRadius,
 config.flareDeviationDegrees,
 "FLARE COUNTERMEASURE / GRAVITON SHOT",
 true,
 config);
 }
 if (startPhase && !externalCountermeasureEngineActive && config.flaresBreakChronoHoming) {
 processCountermeasure(
 CHRONO_SHOTS,
 FLARE_DECOYS,
 level,
 config.flareCountermeasureRadius,
 config.flareDeviationDegrees,
 "FLARE COUNTERMEASURE / CHRONOSHOT",
 true,
 config);
 }

 // End-phase order is charge resolution, then black hole pull, then recording shot positions for
 // the next start-phase countermeasure pass.
 if (endPhase) {
 resolveDiabolosCharges(level, config);
 processBlackHoles(level, config);
 if (!externalCountermeasureEngineActive) {
  rememberProjectilePositions(CHRONO_SHOTS, level);
  rememberProjectilePositions(GENESIS_SHOTS, level);
  rememberProjectilePositions(GRAVITON_SHOTS, level);
 }
 }
 }

 /**
  * HIGHEST priority with receiveCanceled lets this listener act before other listeners, even on
  * impacts that were already canceled.
  */
 @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
 public static void onProjectileImpact(ProjectileImpactEvent event) {
 Object projectile = ReflectionBridge.projectileFromEvent(event);
 if (projectile == null) {
 return;
 }
 VehiclePatchConfig config = VehiclePatchConfig.get();
 if (!config.enabled) {
 return;
 }

 // A neutralized shot never lands: its impact is canceled and it is discarded whatever it hit,
 // vehicle or not.
 boolean neutralized =
 ReflectionBridge.persistentBoolean(projectile, "avdp_countermeasure_neutralized")
 || ReflectionBridge.persistentBoolean(projectile, "avdp_lock_broken");
 if (neutralized) {
 ReflectionBridge.cancelEvent(event);
 ReflectionBridge.discard(projectile);
 String id = ReflectionBridge.entityId(projectile);
 String key = "COUNTERMEASURE NEUTRALIZED IMPACT:" + id;
 // Prints the first time for each projectile type id, or on every such impact when verbose.
 if (ANNOUNCED.add(key) || verbose(config)) {
 System.out.println("[ArPhEx Vehicle Damage Patch] COUNTERMEASURE NEUTRALIZED IMPACT: projectile="
 + id + "; impact canceled and projectile removed.");
 }
 return;
 }

 Object target = ReflectionBridge.hitEntityFromEvent(event);
 // From here on, only hits on SBW vehicles on the logical server are handled.
 if (!ReflectionBridge.isSbwVehicle(target) || !ReflectionBridge.isLogicalServer(target)) {
 return;
 }
 // The handled flag stops a second impact event for the same projectile from dealing vehicle
 // damage twice.
 if (ReflectionBridge.persistentBoolean(
 projectile,
 "arphex_vehicle_patch_handled")) {
 return;
 }

 String id = ReflectionBridge.entityId(projectile);
 float requested;
 String label;
 // Chrono shots are handled on any vehicle; blood projectiles and spacetime anchors only on tanks.
 // Every other case returns and leaves the impact to default handling.
 if (id.equals("arphex:chrono_shot")) {
 requested = config.greenProjectileDamage;
 label = "ARACHNOID GREEN PROJECTILE";
 } else if (ReflectionBridge.isTank(target)
 && (id.equals("arphex:blood_projectile")
 || id.equals("arphex:spacetime_anchor"))) {
 requested = config.smallShotTankDamage;
 label = "ARACHNOID SMALL SHOT";
 } else {
 return;
 }

 // The flag is written before any damage is applied.
 ReflectionBridge.putPersistentBoolean(
 projectile,
 "arphex_vehicle_patch_handled",
 true);
 // Damage is credited to the projectile's owner, or to the projectile itself when it has no owner.
 Object source = ReflectionBridge.projectileOwner(projectile);
 if (source == null) {
 source = projectile;
 }
 float applied = InfantryHeadbuttDamageRules.applyVehicleDamage(target, source, requested);
 // Cancelling and discarding keeps the default impact from adding its own damage on top of the
 // patched amount.
 ReflectionBridge.cancelEvent(event);
 ReflectionBridge.discard(projectile);
 logRule(label, id, target, requested, applied, verbose(config));
 }

 @SubscribeEvent(priority = EventPriority.LOWEST)
 public static void onLivingTick(LivingEvent.LivingTickEvent event) {
 TankSlamRuntimeBridge.onLivingTick(event);
 Object entity = ReflectionBridge.eventEntity(event);
 if (entity == null || !ReflectionBridge.isLogicalServer(entity)) {
 return;
 }
 String id;
 // Bosses are matched by exact runtime class name, so subclasses of these classes are not handled.
 String className = entity.getClass().getName();
 if (className.equals(ARACH_CLASS)) {
 id = ARACHNOID;
 } else if (className.equals(DIABOLOS_CLASS)) {
 id = DIABOLOS;
 } else {
 return;
 }

 VehiclePatchConfig config = VehiclePatchConfig.get();
 if (!config.enabled) {
 return;
 }
 // The boss's current target is passed through rootVehicle before the vehicle checks below.
 Object vehicle = ReflectionBridge.rootVehicle(ReflectionBridge.mobTarget(entity));
 int tick = ReflectionBridge.tickCount(entity);
 // An active air leap takes over the arachnoid's whole tick. It runs before the vehicle check, so
 // it continues even if the target is no longer a vehicle.
 if (id.equals(ARACHNOID) && handleActiveArachnoidAirLeap(entity, tick, config)) {
 return;
 }
 // A Diabolos without a vehicle target drops its laser state, so the next vehicle target starts a
 // fresh laser cycle.
 if (!ReflectionBridge.isSbwVehicle(vehicle)) {
 if (id.equals(DIABOLOS)) {
 clearDirectLaserState(entity);
 }
 return;
 }
 double distance = ReflectionBridge.distance(entity, vehicle);
 if (id.equals(ARACHNOID)) {
 handleArachnoid(entity, vehicle, tick, distance, config);
 } else {
 handleDiabolos(entity, vehicle, tick, distance, config);
 }
 }

 /**
  * Helicopters go to the air leap hooks. Other vehicles must be supported ground vehicles. In
  * state 1 within charge range the boss charges and returns, so a charge tick never also grabs;
  * otherwise a close boss grabs, breaking the turret and engine.
  */
 private static void handleArachnoid(
 Object entity,
 Object vehicle,
 int tick,
 double distance,
 VehiclePatchConfig config) {
 int state = ReflectionBridge.syncedInt(entity, ARACH_CLASS, "DATA_current_final");
 boolean helicopter = ReflectionBridge.isHelicopter(vehicle);
 if (helicopter) {
 tryStartArachnoidAirLeap(entity, vehicle, tick, state, config);
 return;
 }
 if (!GroundVehicleRules.isSupportedGroundVehicle(vehicle)) {
 return;
 }
 // Because && short-circuits, the charge cooldown is consumed only when the state and range tests
 // already passed, since cooldownReady stores the tick whenever it returns true.
 if (state == 1
 && distance <= config.chargeRange
 && cooldownReady(entity, "avdp_arach_charge", tick, config.chargeCooldownTicks)) {
 float applied = InfantryHeadbuttDamageRules.applyVehicleDamage(
 vehicle,
 entity,
 config.chargeTankDamage);
 announceOrDebug(
 "ARACHNOID CHARGE",
 vehicle,
 "hull=" + fmt(applied) + " (requested " + fmt(config.chargeTankDamage) + ")",
 verbose(config));
 return;
 }

 // Counts as close in state 0 within the turret break range, or in any state within the contact
 // fallback range.
 boolean close = (state == 0 && distance <= config.turretBreakRange)
 || distance <= config.turretBreakContactFallbackRange;
 if (!close) {
 return;
 }
 // The cooldown is checked after the range test so that it is not consumed while the boss is out
 // of reach.
 if (!cooldownReady(entity, "avdp_arach_turret_break", tick, config.turretBreakCooldownTicks)) {
 return;
 }

 // Hull damage is skipped, and reported as 0, when grab hull damage is configured as zero or
 // negative.
 float hull = config.grabHullDamage > 0.0f
 ? InfantryHeadbuttDamageRules.applyVehicleDamage(vehicle, entity, config.grabHullDamage)
 : 0.0f;
 float turret = ReflectionBridge.breakTurret(vehicle);
 float engine = ReflectionBridge.damageMainEngineToFraction(
 vehicle,
 config.arachnoidEngineRemainingFraction);
 // The vehicle is thrown only if the turret or engine call removed something; otherwise
 // throwVehicleAway is not called at all.
 boolean thrown = (turret > 0.0f || engine > 0.0f)
 && ReflectionBridge.throwVehicleAway(
 vehicle,
 entity,
 config.grabThrowHorizontal,
 config.grabThrowVertical);
 announceOrDebug(
 "ARACHNOID GRAB / CANNON + ENGINE DAMAGE",
 vehicle,
 "state=" + state
 + ", hull=" + fmt(hull)
 + ", turretRemoved=" + fmt(turret)
 + ", engineRemoved=" + fmt(engine)
 + ", engineRemainingTarget=" + pct(config.arachnoidEngineRemainingFraction)
 + ", thrown=" + thrown,
 verbose(config));
 }

 /**
  * Air leap start and continuation are delegated to ArachnoidHelicopterGrabHooks.
  */
 private static void tryStartArachnoidAirLeap(
 Object boss,
 Object vehicle,
 int tick,
 int state,
 VehiclePatchConfig config) {
 ArachnoidHelicopterGrabHooks.tryStart(boss, vehicle, tick, state, config);
 }

 private static boolean handleActiveArachnoidAirLeap(
 Object boss,
 int tick,
 VehiclePatchConfig config) {
 return ArachnoidHelicopterGrabHooks.handleActive(boss, tick, config);
 }

 /**
  * Charge handling runs whenever the vehicle is in range, whatever the state, so it can drop a
  * pending attempt once state leaves 1. The direct laser runs only in state 4, and the laser
  * barrage only in state 3.
  */
 private static void handleDiabolos(
 Object entity,
 Object vehicle,
 int tick,
 double distance,
 VehiclePatchConfig config) {
 int state = ReflectionBridge.syncedInt(entity, DIABOLOS_CLASS, "DATA_current_final");
 int flash = ReflectionBridge.syncedInt(entity, DIABOLOS_CLASS, "DATA_flash");
 if (distance <= config.diabolosRange) {
 handleDiabolosCharge(entity, vehicle, tick, distance, state, config);
 }

 // Outside state 4 or out of range, the laser state is cleared.
 if (state == 4 && distance <= config.diabolosRange) {
 handleDirectLaser(entity, vehicle, tick, flash, config);
 } else {
 handleDirectLaserResidual(entity, vehicle, tick, config);
 }

 // The barrage also needs an entropy conduit near the vehicle. The barrage interval must be
 // positive, since the modulo would throw ArithmeticException on zero.
 if (state == 3
 && flash > 0
 && ReflectionBridge.isGroundVehicle(vehicle)
 && distance <= config.diabolosRange
 && tick % config.diabolosLaserBarrageInterval == 0) {
 Object level = ReflectionBridge.level(vehicle);
 Object conduit = findNearbyEntity(
 vehicle,
 ENTROPY_CONDUITS,
 level,
 config.diabolosLaserBarrageConduitRadius);
 if (conduit != null) {
 float applied = InfantryHeadbuttDamageRules.applyVehicleDamage(
 vehicle,
 entity,
 config.diabolosLaserBarrageDamage);
 announceOrDebug(
 "DIABOLOS LASER BARRAGE",
 vehicle,
 "pulse=" + fmt(applied)
 + ", state=3, flash=" + flash
 + ", nearbyConduit=" + ReflectionBridge.entityId(conduit)
 + ", conduitRadius=" + fmt((float) config.diabolosLaserBarrageConduitRadius),
 verbose(config));
 }
 }
 }

 /**
  * Drives a per-boss laser cycle with three windows. Before beamStartTick the boss deals aiming
  * pulses along its current look direction; from start to end it deals beam pulses along one
  * captured direction; after the end, residual pulses. A new vehicle starts a new cycle, and a
  * flash jump larger than the threshold re-arms it as a fresh charge-up.
  */
 private static void handleDirectLaser(
 Object boss,
 Object vehicle,
 int tick,
 int flash,
 VehiclePatchConfig config) {
 DirectLaserState state = DIRECT_LASERS.get(boss);
 if (state == null || state.vehicle != vehicle) {
 state = new DirectLaserState(vehicle, tick, flash);
 DIRECT_LASERS.put(boss, state);
 armFirstDirectLaserCycle(state, tick, flash, config);
 } else if (flash > state.previousFlash + config.diabolosDirectLaserFlashResetThreshold) {
 armDirectLaserCycle(state, tick, config);
 }
 state.previousFlash = flash;

 // Both ends are inclusive: a start of 100 with a duration of 20 gives beam ticks 100 through 120.
 if (tick >= state.beamStartTick && tick <= state.beamEndTick) {
 // The direction is captured on the first beam tick where it is valid and then stays fixed, so the
 // beam does not follow the boss's turning; while it is invalid, capture is retried each tick.
 if (!state.directionCaptured) {
 state.beamDirection = ReflectionBridge.lookDirection(boss);
 state.directionCaptured = ReflectionBridge.validDirection(state.beamDirection);
 }
 boolean inside = state.directionCaptured
 && ReflectionBridge.isInsideRayCorridor(
 boss,
 state.beamDirection,
 vehicle,
 config.diabolosDirectLaserBeamRadius,
 config.diabolosRange);
 if (!inside) {
 applyDirectLaserResidual(state, boss, vehicle, tick, config, "LEFT BEAM");
 return;
 }
 state.lastInsideBeamTick = tick;
 // Each tick inside the beam pushes the residual window out to this tick plus the residual length.
 state.residualUntilTick = tick + config.diabolosDirectLaserResidualTicks;
 // The pulse interval must be positive, since a zero value would make the modulo throw.
 if (tick % config.diabolosDirectLaserInterval == 0) {
 float applied = InfantryHeadbuttDamageRules.applyVehicleDamage(
 vehicle,
 boss,
 config.diabolosDirectLaserDamage);
 announceOrDebug(
 "DIABOLOS DIRECT LASER / FULL BEAM",
 vehicle,
 "pulse=" + fmt(applied)
 + ", state=4, flash=" + flash
 + ", beamRadius=" + fmt((float) config.diabolosDirectLaserBeamRadius),
 verbose(config));
 }
 return;
 }

 // Before the beam starts, the boss's live look direction is tested against the wider aim radius.
 if (tick < state.beamStartTick) {
 if (ReflectionBridge.isInsideCurrentLookCorridor(
 boss,
 vehicle,
 config.diabolosDirectLaserAimRadius,
 config.diabolosRange)
 && tick % config.diabolosDirectLaserInterval == 0) {
 float applied = InfantryHeadbuttDamageRules.applyVehicleDamage(
 vehicle,
 boss,
 config.diabolosDirectLaserAimDamage);
 announceOrDebug(
 "DIABOLOS DIRECT LASER / AIMING",
 vehicle,
 "pulse=" + fmt(applied)
 + ", state=4, flash=" + flash
 + ", aimRadius=" + fmt((float) config.diabolosDirectLaserAimRadius),
 verbose(config));
 }
 return;
 }

 // After beamEndTick, only residual pulses remain.
 applyDirectLaserResidual(state, boss, vehicle, tick, config, "POST BEAM");
 }

 private static void armFirstDirectLaserCycle(
 DirectLaserState state,
 int tick,
 int flash,
 VehiclePatchConfig config) {
 // Shortens the fire delay by the part of the flash countdown that already ran before tracking began.
 int countdownStart = flash > 50 && flash <= 100
 ? 100
 : flash > 0 && flash <= 50
 ? 50
 : flash;
 // Example: with flash 80 the countdown started at 100, so 20 ticks are missed, and a fire delay
 // of 30 starts the beam 10 ticks from now. Flash 30 gives 50 minus 30, also 20 missed. Flash 0,
 // negative, or above 100 misses nothing.
 int missedFlashTicks = countdownStart > 0
 ? Math.max(0, countdownStart - flash)
 : 0;
 // Math.max keeps the beam start from falling before the current tick when the missed ticks exceed
 // the delay.
 state.beamStartTick = tick
 + Math.max(0, config.diabolosDirectLaserFireDelayTicks - missedFlashTicks);
 state.beamEndTick = state.beamStartTick
 + config.diabolosDirectLaserBeamDurationTicks;
 state.directionCaptured = false;
 state.beamDirection = null;
 }

 /**
  * Re-arming also clears the residual window and the last inside tick, but not
  * lastResidualPulseTick, so residual pulse spacing carries over between cycles.
  */
 private static void armDirectLaserCycle(
 DirectLaserState state,
 int tick,
 VehiclePatchConfig config) {
 state.beamStartTick = tick + config.diabolosDirectLaserFireDelayTicks;
 state.beamEndTick = state.beamStartTick
 + config.diabolosDirectLaserBeamDurationTicks;
 state.directionCaptured = false;
 state.beamDirection = null;
 state.residualUntilTick = 0;
 // A quarter of Integer.MIN_VALUE marks "long ago" while leaving room to subtract from tick counts
 // without int overflow.
 state.lastInsideBeamTick = Integer.MIN_VALUE / 4;
 }

 private static void handleDirectLaserResidual(
 Object boss,
 Object vehicle,
 int tick,
 VehiclePatchConfig config) {
 clearDirectLaserState(boss);
 }

 /**
  * Pulses only while tick is at or before residualUntilTick and the residual damage is positive,
  * and at most once per residual interval. A fresh state has residualUntilTick 0, so no residual
  * fires before the first tick spent inside the beam.
  */
 private static void applyDirectLaserResidual(
 DirectLaserState state,
 Object boss,
 Object vehicle,
 int tick,
 VehiclePatchConfig config,
 String reason) {
 if (tick > state.residualUntilTick || config.diabolosDirectLaserResidualDamage <= 0.0f) {
 return;
 }
 if (tick - state.lastResidualPulseTick < config.diabolosDirectLaserResidualInterval) {
 return;
 }
 state.lastResidualPulseTick = tick;
 float applied = InfantryHeadbuttDamageRules.applyVehicleDamage(
 vehicle,
 boss,
 config.diabolosDirectLaserResidualDamage);
 announceOrDebug(
 "DIABOLOS DIRECT LASER / RESIDUAL",
 vehicle,
 "pulse=" + fmt(applied)
 + ", reason=" + reason
 + ", remainingTicks=" + Math.max(0, state.residualUntilTick - tick),
 verbose(config));
 }

 private static void clearDirectLaserState(Object boss) {
 DIRECT_LASERS.remove(boss);
 }

 /**
  * A health snapshot is taken when the boss is in state 1 within snapshot range and off cooldown.
  * Contact range then triggers the component damage, and resolveDiabolosCharges later gives back
  * part of the hull loss. A triggered attempt survives state and target changes until it is
  * resolved.
  */
 private static void handleDiabolosCharge(
 Object boss,
 Object vehicle,
 int tick,
 double distance,
 int state,
 VehiclePatchConfig config) {
 DiabolosChargeAttempt attempt = DIABOLOS_CHARGES.get(boss);
 if (state != 1) {
 if (attempt != null && !attempt.triggered) {
 DIABOLOS_CHARGES.remove(boss);
 }
 return;
 }
 // An untriggered attempt on another vehicle is dropped. A triggered one is kept, and its presence
 // blocks a new snapshot until it resolves.
 if (attempt == null || attempt.vehicle != vehicle) {
 if (attempt != null && !attempt.triggered) {
 DIABOLOS_CHARGES.remove(boss);
 attempt = null;
 }
 }
 if (attempt == null && distance <= config.diabolosChargeSnapshotRange) {
 // The cooldown is consumed even when the health read is not finite and no attempt is created.
 if (cooldownReady(boss, "avdp_diabolos_charge", tick, config.diabolosChargeCooldownTicks)) {
 float health = ReflectionBridge.vehicleHealth(vehicle);
 if (Float.isFinite(health)) {
 attempt = new DiabolosChargeAttempt(boss, vehicle, health, tick);
 DIABOLOS_CHARGES.put(boss, attempt);
 }
 }
 }
 if (attempt == null || attempt.triggered || distance > config.diabolosChargeContactRange) {
 return;
 }
 // Triggering happens once per attempt, because the check above returns on triggered attempts.
 attempt.triggered = true;
 attempt.resolveTick = tick + config.diabolosChargeResolveDelayTicks;
 float turret = 0.0f;
 float engine = 0.0f;
 boolean thrown = false;
 // Only tanks take turret, engine and throw effects; other vehicles only get the later hull
 // tuning.
 if (ReflectionBridge.isTank(vehicle)) {
 turret = ReflectionBridge.breakTurret(vehicle);
 engine = ReflectionBridge.damageMainEngineToFraction(
 vehicle,
 config.diabolosChargeEngineRemainingFraction);
 thrown = ReflectionBridge.throwVehicleAway(
 vehicle,
 boss,
 config.diabolosChargeThrowHorizontal,
 config.diabolosChargeThrowVertical);
 }
 announceOrDebug(
 "DIABOLOS CHARGE / COMPONENT IMPACT",
 vehicle,
 "turretRemoved=" + fmt(turret)
 + ", engineRemoved=" + fmt(engine)
 + ", engineRemainingTarget="
 + pct(config.diabolosChargeEngineRemainingFraction)
 + ", thrown=" + thrown
 + ", pendingHullReduction="
 + fmt(
 (float)
 ((1.0D - config.diabolosChargeRetainedDamageFraction)
 * 100.0D))
 + "%",
 verbose(config));
 }

 /**
  * Runs each end phase. Entries are dropped if the boss or vehicle is removed or the vehicle is
  * not in the ticking level. Untriggered attempts expire after 50 boss ticks. Triggered attempts
  * wait for resolveTick and then restore part of the loss: before 100, after 40 and a retained
  * fraction of 0.25 give a loss of 60, keep 15 and restore 45, setting health to 85, capped at the
  * before value.
  */
 private static void resolveDiabolosCharges(Object level, VehiclePatchConfig config) {
 for (Map.Entry<Object, DiabolosChargeAttempt> entry : DIABOLOS_CHARGES.entrySet()) {
 Object boss = entry.getKey();
 DiabolosChargeAttempt attempt = entry.getValue();
 if (boss == null
 || attempt == null
 || ReflectionBridge.isRemoved(boss)
 || ReflectionBridge.isRemoved(attempt.vehicle)
 || !ReflectionBridge.belongsToLevel(attempt.vehicle, level)) {
 DIABOLOS_CHARGES.remove(boss);
 continue;
 }
 int tick = ReflectionBridge.tickCount(boss);
 if (!attempt.triggered) {
 if (tick - attempt.armedTick > 50) {
 DIABOLOS_CHARGES.remove(boss);
 }
 continue;
 }
 if (tick < attempt.resolveTick) {
 continue;
 }
 float after = ReflectionBridge.vehicleHealth(attempt.vehicle);
 // A non-finite health reading counts as no loss, so nothing is restored.
 float suffered = Float.isFinite(after)
 ? Math.max(0.0f, attempt.beforeHealth - after)
 : 0.0f;
 float kept = (float) (suffered * config.diabolosChargeRetainedDamageFraction);
 float restored = Math.max(0.0f, suffered - kept);
 if (restored > 0.0f && Float.isFinite(after)) {
 ReflectionBridge.setVehicleHealth(
 attempt.vehicle,
 Math.min(attempt.beforeHealth, after + restored));
 }
 announceOrDebug(
 "DIABOLOS CHARGE HULL TUNING",
 attempt.vehicle,
 "originalLoss=" + fmt(suffered)
 + ", retained=" + fmt(kept)
 + ", restored=" + fmt(restored)
 + " (kept " + pct(config.diabolosChargeRetainedDamageFraction) + ")",
 verbose(config));
 DIABOLOS_CHARGES.remove(boss);
 }
 }

 /**
  * A multiplier of zero or less disables the pass. Lock-broken shots are skipped so that deflected
  * shots are not pushed back to full speed. A non-positive result from the bridge is treated as
  * nothing to report.
  */
 private static void processProjectileSpeed(
 Set<Object> projectiles,
 Object level,
 double multiplier,
 String label,
 VehiclePatchConfig config) {
 if (projectiles.isEmpty() || multiplier <= 0.0D) {
 return;
 }
 for (Object projectile : projectiles) {
 if (projectile == null
 || ReflectionBridge.isRemoved(projectile)
 || !ReflectionBridge.belongsToLevel(projectile, level)
 || ReflectionBridge.persistentBoolean(
 projectile,
 "avdp_lock_broken")) {
 continue;
 }
 double result = ReflectionBridge.enforceProjectileSpeedMultiplier(
 projectile,
 multiplier);
 if (result <= 0.0D) {
 continue;
 }
 String key = label + ":" + ReflectionBridge.entityId(projectile);
 if (ANNOUNCED.add(key)) {
 System.out.println("[ArPhEx Vehicle Damage Patch] " + label
 + " ACTIVE: projectile=" + ReflectionBridge.entityId(projectile)
 + ", multiplier=" + fmt((float) multiplier)
 + "x, resultingSpeed=" + fmt((float) result) + ".");
 }
 }
 }

 /**
  * Shots whose lock is already broken have their broken state maintained each tick and are
  * discarded once their tick count passes the tag tick by the configured lifetime: a tag at 40
  * with a lifetime of 60 discards the shot at tick 100. Other shots near any decoy get their lock
  * broken.
  */
 private static void processCountermeasure(
 Set<Object> projectiles,
 Set<Object> decoys,
 Object level,
 double proximity,
 double deviation,
 String label,
 boolean includeSwept,
 VehiclePatchConfig config) {
 if (projectiles.isEmpty()) {
 return;
 }
 for (Object projectile : projectiles) {
 if (!ReflectionBridge.belongsToLevel(projectile, level)
 || ReflectionBridge.isRemoved(projectile)) {
 continue;
 }
 if (ReflectionBridge.persistentBoolean(
 projectile,
 "avdp_lock_broken")) {
 ReflectionBridge.maintainBrokenProjectileLock(projectile);
 long tagged = ReflectionBridge.persistentLong(
 projectile,
 "avdp_neutralized_tick",
 0L);
 long cleanupTick = ReflectionBridge.tickCount(projectile);
 if (cleanupTick - tagged >= config.neutralizedProjectileLifetimeTicks) {
 ReflectionBridge.discard(projectile);
 }
 continue;
 }
 Object decoy = findNearbyDecoy(projectile, decoys, level, proximity, includeSwept);
 if (decoy == null) {
 continue;
 }
 // When breaking the lock fails, the shot is left alone and is checked again on the next tick.
 boolean broke = ReflectionBridge.breakProjectileLock(
 projectile,
 deviation);
 if (!broke) {
 continue;
 }
 String key = label + ":" + ReflectionBridge.entityId(projectile);
 if (ANNOUNCED.add(key) || verbose(config)) {
 System.out.println("[ArPhEx Vehicle Damage Patch] " + label
 + " ACTIVE: projectile=" + ReflectionBridge.entityId(projectile)
 + ", decoy=" + ReflectionBridge.entityId(decoy)
 + ", proximityRadius=" + fmt((float) proximity)
 + ", deflection=" + fmt((float) deviation)
 + "deg; guidance disabled and future vehicle impact neutralized.");
 }
 }
 }

 /**
  * Returns the first decoy in set iteration order that is within range, not the nearest one.
  */
 private static Object findNearbyDecoy(
 Object projectile,
 Set<Object> decoys,
 Object level,
 double proximity,
 boolean includeSwept) {
 for (Object decoy : decoys) {
 if (ReflectionBridge.isRemoved(decoy)
 || !ReflectionBridge.belongsToLevel(decoy, level)) {
 continue;
 }
 double distance = ReflectionBridge.sweptDistanceTo(
 projectile,
 decoy,
 includeSwept);
 if (distance <= proximity) {
 return decoy;
 }
 }
 return null;
 }

 /**
  * Like findNearbyDecoy but with plain distance; a null reference or level yields null.
  */
 private static Object findNearbyEntity(
 Object reference,
 Set<Object> candidates,
 Object level,
 double radius) {
 if (reference == null || level == null) {
 return null;
 }
 for (Object candidate : candidates) {
 if (candidate == null
 || ReflectionBridge.isRemoved(candidate)
 || !ReflectionBridge.belongsToLevel(candidate, level)) {
 continue;
 }
 if (ReflectionBridge.distance(reference, candidate) <= radius) {
 return candidate;
 }
 }
 return null;
 }

 private static void processBlackHoles(Object level, VehiclePatchConfig config) {
 if (!config.blackHolePullEnabled || config.blackHolePullStrength <= 0.0D) {
 return;
 }
 for (Object sphere : BLACK_HOLE_SPHERES) {
 // Only a black hole that the rare-attack cooldown allowed pulls vehicles.
 if (ReflectionBridge.isRemoved(sphere)
 || !ReflectionBridge.belongsToLevel(sphere, level)
 || !ReflectionBridge.syncedBoolean(sphere, SPHERE_CLASS, "DATA_black_hole")
 || !ReflectionBridge.persistentBoolean(sphere, "avdp_black_hole_rarity_allowed")) {
 continue;
 }
 // The reach and force grow smoothly with the hole's visual size, from the minimum radius and
 // minimum strength factor up to the full radius and strength. An unknown maximum size counts as
 // 20% grown.
 int size = ReflectionBridge.syncedInt(sphere, SPHERE_CLASS, "DATA_sphere_size");
 int maxSize = ReflectionBridge.syncedInt(sphere, SPHERE_CLASS, "DATA_max_size");
 double progress = maxSize > 0 ? Math.max(0.0D, Math.min(1.0D, size / (double) maxSize)) : 0.2D;
 // Smoothstep easing: progress 0.5 gives 0.5, progress 0.2 gives 0.104. With a minimum radius of 4
 // and a full radius of 12, progress 0.5 reaches 8.
 double eased = progress * progress * (3.0D - 2.0D * progress);
 double radius = config.blackHoleMinRadius
 + Math.max(0.0D, config.blackHoleRadius - config.blackHoleMinRadius) * eased;
 // Example: strength 1.0 and a minimum factor of 0.3 at eased 0.5 give 0.3 + 0.7 × 0.5 = 0.65.
 double strength = config.blackHolePullStrength
 * (config.blackHoleMinStrengthFactor + (1.0D - config.blackHoleMinStrengthFactor) * eased);
 for (Object vehicle : VEHICLES) {
 if (ReflectionBridge.isRemoved(vehicle) || !ReflectionBridge.belongsToLevel(vehicle, level)) {
 continue;
 }
 double distance = ReflectionBridge.distance(sphere, vehicle);
 if (!Double.isFinite(distance) || distance > radius) {
 continue;
 }
 // Heavier vehicle types take a smaller share of the pull.
 double mass = ReflectionBridge.isTank(vehicle)
 ? config.blackHoleTankMassFactor
 : ReflectionBridge.isHelicopter(vehicle) || ReflectionBridge.isAircraft(vehicle)
 ? config.blackHoleAirMassFactor
 : config.blackHoleGroundMassFactor;
 ReflectionBridge.pullVehicleToward(vehicle, sphere, strength * mass, config.blackHoleVerticalFactor);
 }
 }
 }

 /**
  * Records the current position of each live shot in the ticking level.
  */
 private static void rememberProjectilePositions(Set<Object> projectiles, Object level) {
 for (Object projectile : projectiles) {
 if (!ReflectionBridge.isRemoved(projectile)
 && ReflectionBridge.belongsToLevel(projectile, level)) {
 ReflectionBridge.rememberPosition(projectile);
 }
 }
 }

 /**
  * Paced by wall-clock time, not ticks, so with several levels whichever level's end phase comes
  * first after the one-second gap runs it.
  */
 private static void runMaintenanceIfDue() {
 long now = System.nanoTime();
 if (now - lastMaintenanceNanos < 1_000_000_000L) {
 return;
 }
 lastMaintenanceNanos = now;
 cleanup(CHRONO_SHOTS);
 cleanup(GENESIS_SHOTS);
 cleanup(GRAVITON_SHOTS);
 cleanup(SMOKE_DECOYS);
 cleanup(FLARE_DECOYS);
 cleanup(VEHICLES);
 cleanup(BLACK_HOLE_SPHERES);
 cleanup(ENTROPY_CONDUITS);
 cleanupChargeAttempts();
 cleanupDirectLaserStates();
 cleanupArachnoidAirLeaps();
 }

 /**
  * Performance mode suppresses verbose output even when debug logging is on.
  */
 private static boolean verbose(VehiclePatchConfig config) {
 return config.debugLogging && !config.performanceMode;
 }

 /**
  * Removes null or removed entries; concurrent key sets allow removal during this loop.
  */
 private static void cleanup(Set<Object> values) {
 for (Object value : values) {
 if (value == null || ReflectionBridge.isRemoved(value)) {
 values.remove(value);
 }
 }
 }

 /**
  * Unlike resolveDiabolosCharges, this pass does not check levels; it drops entries only for
  * removed or null bosses or vehicles.
  */
 private static void cleanupChargeAttempts() {
 for (Map.Entry<Object, DiabolosChargeAttempt> entry : DIABOLOS_CHARGES.entrySet()) {
 Object boss = entry.getKey();
 DiabolosChargeAttempt attempt = entry.getValue();
 if (boss == null
 || attempt == null
 || ReflectionBridge.isRemoved(boss)
 || ReflectionBridge.isRemoved(attempt.vehicle)) {
 DIABOLOS_CHARGES.remove(boss);
 }
 }
 }

 /**
  * Drops laser states whose boss or tracked vehicle has been removed.
  */
 private static void cleanupDirectLaserStates() {
 for (Map.Entry<Object, DirectLaserState> entry : DIRECT_LASERS.entrySet()) {
 Object boss = entry.getKey();
 DirectLaserState state = entry.getValue();
 if (boss == null
 || state == null
 || ReflectionBridge.isRemoved(boss)
 || ReflectionBridge.isRemoved(state.vehicle)) {
 DIRECT_LASERS.remove(boss);
 }
 }
 }

 /**
  * Drops air leap entries whose boss or helicopter has been removed.
  */
 private static void cleanupArachnoidAirLeaps() {
 for (Map.Entry<Object, ArachnoidAirLeap> entry : ARACHNOID_AIR_LEAPS.entrySet()) {
 Object boss = entry.getKey();
 ArachnoidAirLeap state = entry.getValue();
 if (boss == null
 || state == null
 || ReflectionBridge.isRemoved(boss)
 || ReflectionBridge.isRemoved(state.helicopter)) {
 ARACHNOID_AIR_LEAPS.remove(boss);
 }
 }
 }

 /**
  * The tick is stored only when the cooldown is ready. With a window of 40 and a last tick of 100,
  * tick 130 is refused and tick 140 is accepted and stored. The default of a quarter of
  * Long.MIN_VALUE lets the first call pass without overflowing the subtraction.
  */
 private static boolean cooldownReady(
 Object entity,
 String key,
 int now,
 int window) {
 long last = ReflectionBridge.persistentLong(entity, key, Long.MIN_VALUE / 4L);
 if (now - last < window) {
 return false;
 }
 ReflectionBridge.putPersistentLong(entity, key, now);
 return true;
 }

 /**
  * Deduplicates by label and vehicle type id, not by projectile.
  */
 private static void logRule(
 String label,
 String projectileId,
 Object vehicle,
 float requested,
 float applied,
 boolean verbose) {
 String key = label + ":" + ReflectionBridge.entityId(vehicle);
 String message = label
 + " ACTIVE: projectile=" + projectileId
 + ", vehicle=" + ReflectionBridge.entityId(vehicle)
 + ", requested=" + fmt(requested)
 + ", applied=" + fmt(applied) + ".";
 if (ANNOUNCED.add(key) || verbose) {
 System.out.println("[ArPhEx Vehicle Damage Patch] " + message);
 }
 }

 /**
  * Prints the first time for each label and vehicle type id, or always when verbose.
  */
 private static void announceOrDebug(
 String label,
 Object vehicle,
 String detail,
 boolean verbose) {
 String key = label + ":" + ReflectionBridge.entityId(vehicle);
 if (ANNOUNCED.add(key) || verbose) {
 System.out.println("[ArPhEx Vehicle Damage Patch] " + label
 + " ACTIVE: vehicle=" + ReflectionBridge.entityId(vehicle)
 + ", " + detail + ".");
 }
 }

 /**
  * Locale.ROOT keeps the decimal separator a period whatever the system locale.
  */
 private static String fmt(float value) {
 return String.format(Locale.ROOT, "%.2f", value);
 }

 /**
  * Renders a fraction as a whole percentage, so 0.25 becomes "25%".
  */
 private static String pct(double fraction) {
 return String.format(Locale.ROOT, "%.0f%%", fraction * 100.0D);
 }

 /**
  * One pending charge: the vehicle's health before the charge and the tick it was armed, then
  * whether contact happened and when the hull loss is resolved.
  */
 private static final class DiabolosChargeAttempt {
 final Object boss;
 final Object vehicle;
 final float beforeHealth;
 final int armedTick;
 boolean triggered;
 int resolveTick;

 DiabolosChargeAttempt(
 Object boss,
 Object vehicle,
 float beforeHealth,
 int armedTick) {
 this.boss = boss;
 this.vehicle = vehicle;
 this.beforeHealth = beforeHealth;
 this.armedTick = armedTick;
 }
 }

 /**
  * Laser cycle timing per boss. The constructor's start and end equal to the current tick are
  * overwritten by armFirstDirectLaserCycle straight after construction.
  */
 private static final class DirectLaserState {
 final Object vehicle;
 int previousFlash;
 int beamStartTick;
 int beamEndTick;
 int lastInsideBeamTick = Integer.MIN_VALUE / 4;
 int residualUntilTick;
 int lastResidualPulseTick = Integer.MIN_VALUE / 4;
 boolean directionCaptured;
 double[] beamDirection;

 DirectLaserState(Object vehicle, int tick, int flash) {
 this.vehicle = vehicle;
 this.previousFlash = flash;
 this.beamStartTick = tick;
 this.beamEndTick = tick;
 }
 }

 /**
  * Air leap record holding the grabbed helicopter and its start and expiry ticks; maintenance
  * prunes ARACHNOID_AIR_LEAPS by the helicopter field.
  */
 private static final class ArachnoidAirLeap {
 final Object helicopter;
 final int startTick;
 final int expireTick;

 ArachnoidAirLeap(Object helicopter, int startTick, int expireTick) {
 this.helicopter = helicopter;
 this.startTick = startTick;
 this.expireTick = expireTick;
 }
 }
}
