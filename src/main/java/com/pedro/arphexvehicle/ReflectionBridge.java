/*
 * Gives the rest of the package reflective access to game events, entities, levels and vehicles,
 * with no compile-time link to those classes. Each lookup tries a list of method or field names in
 * order and gives back null, zero, NaN, false or a caller fallback when none resolves, so callers
 * treat those values as "unknown". Entity classification builds on entityId, which asks the Forge
 * entity registry and falls back to class-name matching. Motion helpers read state through
 * position and velocity and write it through setVelocity. Projectile lock state lives in the
 * entity's persistent data: breakProjectileLock writes it, and maintainBrokenProjectileLock and
 * enforceProjectileSpeedMultiplier read it.
 */
package com.pedro.arphexvehicle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

final class ReflectionBridge {
    /**
     * Registry ids that isTank accepts by exact match. entityId lowercases every key it returns,
     * so entries here must be lowercase to match.
     */
    private static final Set<String> TANK_IDS = Set.of(
            "superbwarfare:m_1a_2",
            "superbwarfare:t_90a",
            "superbwarfare:ztz_99a");
    /**
     * Result of externalCountermeasureEngineActive, null until the first call. It is volatile so
     * that the unsynchronized fast-path read sees the value published inside the synchronized
     * block.
     */
    private static volatile Boolean EXTERNAL_COUNTERMEASURE_ENGINE;

    private ReflectionBridge() {
    }

    static Object eventEntity(Object event) {
        return invokeNoArg(event, "getEntity");
    }

    static Object eventLevel(Object event) {
        // The getter is tried first and the "level" field second, so either event shape works; the
        // result is null if neither resolves.
        Object level = invokeNoArg(event, "getLevel");
        return level != null ? level : readObjectField(event, "level");
    }

    /**
     * The phase field is read first and the getter second, and the value is compared by its string
     * form ignoring case, so an enum constant START and a string "start" both match; the result is
     * false when neither resolves.
     */
    static boolean isStartPhase(Object event) {
        Object phase = readObjectField(event, "phase");
        if (phase == null) {
            phase = invokeNoArg(event, "getPhase");
        }
        return phase != null && "START".equalsIgnoreCase(String.valueOf(phase));
    }

    /**
     * Same lookup order as isStartPhase, matching "END" instead.
     */
    static boolean isEndPhase(Object event) {
        Object phase = readObjectField(event, "phase");
        if (phase == null) {
            phase = invokeNoArg(event, "getPhase");
        }
        return phase != null && "END".equalsIgnoreCase(String.valueOf(phase));
    }

    static Object projectileFromEvent(Object event) {
        return invokeNoArg(event, "getProjectile");
    }

    static Object hitEntityFromEvent(Object event) {
        // If neither ray-trace getter resolves, rayTrace is null and invoke returns null at once,
        // so the result is null whenever any step of the chain fails.
        Object rayTrace = invokeNoArg(event, "getRayTraceResult", "getHitResult");
        return invokeNoArg(rayTrace, "getEntity", "m_82443_");
    }

    /**
     * Passes true as the only argument. The result says whether some setCanceled accepted the
     * call, not whether the event actually changed state.
     */
    static boolean cancelEvent(Object event) {
        return invokeVoid(event, new String[] { "setCanceled" }, true);
    }

    static boolean discard(Object entity) {
        return invokeVoid(entity, new String[] { "discard", "m_146870_" });
    }

    static boolean isRemoved(Object entity) {
        Object value = invokeNoArg(entity, "isRemoved", "m_213877_");
        // The pattern match yields false for null and for any non-Boolean result, so an unresolved
        // lookup reads as "not removed".
        return value instanceof Boolean removed && removed;
    }

    static boolean isLogicalServer(Object entity) {
        return isLogicalServerLevel(level(entity));
    }

    /**
     * Checks the level's client-side flag as a field first, then as a no-arg method, each under
     * two names. Only when the level is null or neither lookup resolves does it fall back to the
     * thread name: for example, "Server thread" lowercased contains "server", so it gives true.
     */
    static boolean isLogicalServerLevel(Object level) {
        if (level != null) {
            Boolean clientSide = readBooleanField(level, "isClientSide", "f_46443_");
            if (clientSide != null) {
                return !clientSide.booleanValue();
            }
            Object clientMethod = invokeNoArg(level, "isClientSide", "m_5776_");
            if (clientMethod instanceof Boolean clientSideValue) {
                return !clientSideValue.booleanValue();
            }
        }
        return Thread.currentThread().getName().toLowerCase(Locale.ROOT).contains("server");
    }

    static Object level(Object entity) {
        return invokeNoArg(entity, "level", "m_9236_");
    }

    static boolean belongsToLevel(Object entity, Object level) {
        // Compares by identity. Both arguments must be non-null, so an entity whose level cannot
        // be read never belongs to any level.
        return entity != null && level != null && level(entity) == level;
    }

    /**
     * Returns "" for null. Otherwise it asks the registry for the type's key and accepts it only
     * if the lowercased text contains ':'. A miss that stringifies as "null" has no colon, so
     * fallbackId is used instead, and any reflective or runtime failure reaches the same fallback.
     */
    static String entityId(Object entity) {
        if (entity == null) {
            return "";
        }
        Object type = invokeNoArg(entity, "getType", "m_6095_");
        if (type != null) {
            try {
                Class<?> registries = Class.forName("net.minecraftforge.registries.ForgeRegistries");
                Object registry = registries.getField("ENTITY_TYPES").get(null);
                // Finds getKey by name and one-parameter arity in the registry's class hierarchy,
                // since the registry's concrete class is only known at runtime.
                Method getKey = findMethodInHierarchy(registry.getClass(), "getKey", 1);
                if (getKey != null) {
                    String key = String.valueOf(getKey.invoke(registry, type)).toLowerCase(Locale.ROOT);
                    if (key.contains(":")) {
                        return key;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return fallbackId(entity);
    }

    /**
     * Walks the superclass chain comparing fully qualified names, so the base class never has to
     * be loaded and subclasses at any depth match. Interfaces are not examined.
     */
    static boolean isSbwVehicle(Object entity) {
        if (entity == null) {
            return false;
        }
        Class<?> type = entity.getClass();
        while (type != null) {
            if (type.getName().equals("com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity")) {
                return true;
            }
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * The simple-name check covers cases where entityId falls back to a class name, because
     * fallbackId yields a lowercased fully qualified name that never matches TANK_IDS.
     */
    static boolean isTank(Object entity) {
        String id = entityId(entity);
        if (TANK_IDS.contains(id)) {
            return true;
        }
        String name = entity == null ? "" : entity.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        return name.equals("m1a2entity") || name.equals("t90aentity") || name.equals("ztz99aentity");
    }

    /**
     * Builds a lowercase key from the id followed by every class name in the hierarchy, each after
     * a space, then tests substring markers. Markers that begin with ':' can only hit the path
     * right after the namespace colon, so id "ns:ah_64" matches ":ah_". A fallback id holds no
     * colon, so only the word markers apply to it.
     */
    static boolean isAircraft(Object entity) {
        if (!isSbwVehicle(entity)) {
            return false;
        }
        StringBuilder className = new StringBuilder();
        Class<?> type = entity.getClass();
        while (type != null) {
            className.append(' ').append(type.getName().toLowerCase(Locale.ROOT));
            type = type.getSuperclass();
        }
        String id = entityId(entity);
        String key = (id + className).toLowerCase(Locale.ROOT);
        String[] aircraftMarkers = {
                "helicopter", "aircraft", "airplane", "planeentity", "fighter", "bomber", "jetentity",
                ":ah_", ":ka_", ":mi_", ":uh_", ":f_14", ":f_16", ":f_18", ":f_22",
                ":f_35", ":su_", ":mig_", ":a_10", ":c_130"
        };
        for (String marker : aircraftMarkers) {
            if (key.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same key construction as isAircraft with a narrower marker list, and its result
     * does not depend on isAircraft.
     */
    static boolean isHelicopter(Object entity) {
        if (!isSbwVehicle(entity)) {
            return false;
        }
        StringBuilder className = new StringBuilder();
        Class<?> type = entity.getClass();
        while (type != null) {
            className.append(' ').append(type.getName().toLowerCase(Locale.ROOT));
            type = type.getSuperclass();
        }
        String key = (entityId(entity) + className).toLowerCase(Locale.ROOT);
        String[] heliMarkers = { "helicopter", ":ah_6", ":mi_28", "ah6entity", "mi28entity" };
        for (String marker : heliMarkers) {
            if (key.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ground means a vehicle that is neither an aircraft nor carries a naval word in its id or
     * lowercased simple class name. Unlike the aircraft checks, only the simple name is used, not
     * the full hierarchy; for example, a simple name containing "boat" returns false.
     */
    static boolean isGroundVehicle(Object entity) {
        if (!isSbwVehicle(entity) || isAircraft(entity)) {
            return false;
        }
        String key = (entityId(entity) + " " + entity.getClass().getSimpleName()).toLowerCase(Locale.ROOT);
        String[] nonGround = { "ship", "boat", "submarine", "destroyer", "carrier" };
        for (String marker : nonGround) {
            if (key.contains(marker)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches either the exact registry id or the lowercased simple class name, so it works
     * whether or not the registry lookup succeeds; the five checks that follow use the same
     * pattern.
     */
    static boolean isChronoShot(Object entity) {
        return "arphex:chrono_shot".equals(entityId(entity)) || simpleName(entity).equals("chronoshotentity");
    }

    static boolean isGenesisShot(Object entity) {
        return "arphex:genesis_shot".equals(entityId(entity)) || simpleName(entity).equals("genesisshotentity");
    }

    static boolean isGravitonShot(Object entity) {
        return "arphex:graviton_shot".equals(entityId(entity)) || simpleName(entity).equals("gravitonshotentity");
    }

    static boolean isSphereAnim(Object entity) {
        return "arphex:sphere_anim".equals(entityId(entity)) || simpleName(entity).equals("sphereanimentity");
    }

    static boolean isEntropyConduit(Object entity) {
        return "arphex:entropy_conduit".equals(entityId(entity)) || simpleName(entity).equals("entropyconduitentity");
    }

    /**
     * Substring matching on the id accepts any namespace and any path that contains the token; the
     * decoy check below works the same way.
     */
    static boolean isSmokeDecoy(Object entity) {
        String id = entityId(entity);
        return id.contains("smoke_decoy") || simpleName(entity).equals("smokedecoyentity");
    }

    static boolean isFlareDecoy(Object entity) {
        String id = entityId(entity);
        return id.contains("flare_decoy") || simpleName(entity).equals("flaredecoyentity");
    }

    static Object projectileOwner(Object projectile) {
        return invokeNoArg(projectile, "getOwner", "m_19749_");
    }

    static Object mobTarget(Object mob) {
        return invokeNoArg(mob, "getTarget", "m_5448_");
    }

    /**
     * Follows getVehicle upward at most 8 hops, stopping on null or on an entity that reports
     * itself as its own vehicle, and returns the outermost vehicle reached. It returns null when
     * the entity rides nothing. For example, a passenger in a seat on a hull returns the hull
     * after two hops.
     */
    static Object rootVehicle(Object entity) {
        Object current = entity;
        Object result = null;
        for (int i = 0; i < 8 && current != null; i++) {
            Object vehicle = invokeNoArg(current, "getVehicle", "m_20202_");
            if (vehicle == null || vehicle == current) {
                break;
            }
            result = vehicle;
            current = vehicle;
        }
        return result;
    }

    /**
     * Reads the tick counter field under either name and returns 0 when neither resolves.
     */
    static int tickCount(Object entity) {
        Number value = readNumberField(entity, "tickCount", "f_19797_");
        return value == null ? 0 : value.intValue();
    }

    /**
     * Uses feet positions and ignores Y, so an entity directly overhead has distance 0.
     */
    static double horizontalDistance(Object a, Object b) {
        double[] pa = position(a);
        double[] pb = position(b);
        double dx = pa[0] - pb[0];
        double dz = pa[2] - pb[2];
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Signed value that is positive when b's center is above a's center. Centers are used rather
     * than feet, so entities of different heights are compared at mid-body.
     */
    static double verticalDifference(Object a, Object b) {
        return centerPosition(b)[1] - centerPosition(a)[1];
    }

    static boolean onGround(Object entity) {
        Object value = invokeNoArg(entity, "onGround", "m_20096_");
        return value instanceof Boolean grounded && grounded;
    }

    static double distance(Object a, Object b) {
        double[] pa = position(a);
        double[] pb = position(b);
        double dx = pa[0] - pb[0];
        double dy = pa[1] - pb[1];
        double dz = pa[2] - pb[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Normalizes the look vector and returns null when it is missing, shorter than 1e-8 or not
     * finite; for example, (0, 0, 2) becomes (0, 0, 1).
     */
    static double[] lookDirection(Object entity) {
        Object look = invokeNoArg(entity, "getLookAngle", "m_20154_");
        if (look == null) {
            return null;
        }
        double x = numberValue(look, "x", "f_82479_");
        double y = numberValue(look, "y", "f_82480_");
        double z = numberValue(look, "z", "f_82481_");
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length < 1.0E-8 || !Double.isFinite(length)) {
            return null;
        }
        return new double[] { x / length, y / length, z / length };
    }

    /**
     * Needs at least three components and a finite length above 0.5. The vector need not be
     * exactly unit length, but lookDirection's output always passes.
     */
    static boolean validDirection(double[] direction) {
        if (direction == null || direction.length < 3) {
            return false;
        }
        double length = Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2]);
        return Double.isFinite(length) && length > 0.5D;
    }

    static boolean isInsideCurrentLookCorridor(Object observer, Object candidate, double radius, double maxDistance) {
        return isInsideRayCorridor(observer, lookDirection(observer), candidate, radius, maxDistance);
    }

    /**
     * Projects the candidate's center onto the ray from the observer's eye. The distance along the
     * ray must lie in [0, maxDistance], so targets behind the eye are rejected, and the
     * perpendicular offset must not exceed radius plus max(0.5, 0.35 × width). For example, radius
     * 1 with width 4 allows 2.4, and with width 1 allows 1.5.
     */
    static boolean isInsideRayCorridor(Object observer, double[] direction, Object candidate,
            double radius, double maxDistance) {
        if (observer == null || candidate == null || !validDirection(direction) || radius < 0.0D || maxDistance <= 0.0D) {
            return false;
        }
        double[] eye = eyePosition(observer);
        double[] target = centerPosition(candidate);
        double dx = target[0] - eye[0];
        double dy = target[1] - eye[1];
        double dz = target[2] - eye[2];
        double along = dx * direction[0] + dy * direction[1] + dz * direction[2];
        if (along < 0.0D || along > maxDistance) {
            return false;
        }
        double px = eye[0] + direction[0] * along;
        double py = eye[1] + direction[1] * along;
        double pz = eye[2] + direction[2] * along;
        double ox = target[0] - px;
        double oy = target[1] - py;
        double oz = target[2] - pz;
        double perpendicular = Math.sqrt(ox * ox + oy * oy + oz * oz);
        double allowed = radius + Math.max(0.5D, entityWidth(candidate) * 0.35D);
        return perpendicular <= allowed;
    }

    /**
     * Returns 0 for any non-numeric or unresolved value, so callers cannot tell a missing value
     * from a stored zero.
     */
    static int syncedInt(Object entity, String accessorsOwner, String fieldName) {
        Object value = syncedValue(entity, accessorsOwner, fieldName);
        return value instanceof Number number ? number.intValue() : 0;
    }

    static boolean syncedBoolean(Object entity, String accessorsOwner, String fieldName) {
        Object value = syncedValue(entity, accessorsOwner, fieldName);
        return value instanceof Boolean bool && bool;
    }

    /**
     * Loads the accessor holder by name and reads its public static field, then calls get on the
     * entity's synced data with that accessor. Any failure, including an absent class or field,
     * returns null.
     */
    private static Object syncedValue(Object entity, String accessorsOwner, String fieldName) {
        try {
            Class<?> owner = Class.forName(accessorsOwner);
            Object accessor = owner.getField(fieldName).get(null);
            Object data = invokeNoArg(entity, "getEntityData", "m_20088_");
            return invoke(data, new String[] { "get", "m_135370_" }, accessor);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns false when the data, the key or the method cannot be resolved.
     */
    static boolean persistentBoolean(Object entity, String key) {
        Object data = invokeNoArg(entity, "getPersistentData");
        Object value = invoke(data, new String[] { "getBoolean", "m_128471_" }, key);
        return value instanceof Boolean bool && bool;
    }

    static void putPersistentBoolean(Object entity, String key, boolean value) {
        Object data = invokeNoArg(entity, "getPersistentData");
        invokeVoid(data, new String[] { "putBoolean", "m_128379_" }, key, value);
    }

    /**
     * Only a definite false from contains returns the fallback early. If contains itself cannot be
     * invoked, getLong is still tried. The early check makes an absent key yield the fallback
     * instead of whatever getLong returns for it.
     */
    static long persistentLong(Object entity, String key, long fallback) {
        Object data = invokeNoArg(entity, "getPersistentData");
        if (data == null) {
            return fallback;
        }
        Object contains = invoke(data, new String[] { "contains", "m_128441_" }, key);
        if (contains instanceof Boolean exists && !exists) {
            return fallback;
        }
        Object value = invoke(data, new String[] { "getLong", "m_128454_" }, key);
        return value instanceof Number number ? number.longValue() : fallback;
    }

    static void putPersistentLong(Object entity, String key, long value) {
        Object data = invokeNoArg(entity, "getPersistentData");
        invokeVoid(data, new String[] { "putLong", "m_128356_" }, key, value);
    }

    /**
     * Follows the same contains-then-read order as persistentLong; callers pass NaN as the
     * fallback to detect an absent key.
     */
    static double persistentDouble(Object entity, String key, double fallback) {
        Object data = invokeNoArg(entity, "getPersistentData");
        if (data == null) {
            return fallback;
        }
        Object contains = invoke(data, new String[] { "contains", "m_128441_" }, key);
        if (contains instanceof Boolean exists && !exists) {
            return fallback;
        }
        Object value = invoke(data, new String[] { "getDouble", "m_128459_" }, key);
        return value instanceof Number number ? number.doubleValue() : fallback;
    }

    static void putPersistentDouble(Object entity, String key, double value) {
        Object data = invokeNoArg(entity, "getPersistentData");
        invokeVoid(data, new String[] { "putDouble", "m_128347_" }, key, value);
    }

    /**
     * NaN marks an unreadable value, and callers test Float.isFinite before doing any arithmetic
     * with it.
     */
    static float vehicleHealth(Object vehicle) {
        Object value = invokeNoArg(vehicle, "getHealth");
        return value instanceof Number number ? number.floatValue() : Float.NaN;
    }

    static float vehicleMaxHealth(Object vehicle) {
        Object value = invokeNoArg(vehicle, "getMaxHealth");
        return value instanceof Number number ? number.floatValue() : Float.NaN;
    }

    /**
     * Clamps to [0, max] when the maximum is readable and only from below otherwise; for example,
     * max 100 turns 130 into 100, and -5 becomes 0.
     */
    static boolean setVehicleHealth(Object vehicle, float health) {
        if (vehicle == null || !Float.isFinite(health)) {
            return false;
        }
        float max = vehicleMaxHealth(vehicle);
        float clamped = Float.isFinite(max) ? Math.max(0.0F, Math.min(max, health)) : Math.max(0.0F, health);
        return invokeVoid(vehicle, new String[] { "setHealth" }, clamped);
    }

    /**
     * Tries onHurt(damage, source, true) first. Only if no such method ran and health is readable
     * does it subtract directly, floored at zero. The return value is the measured health drop:
     * before 50, damage 20, after 30 gives 20, and before 10 gives 10. If health is unreadable, it
     * reports the full damage only when onHurt ran.
     */
    static float applyVehicleDamage(Object vehicle, Object source, float damage) {
        if (vehicle == null || damage <= 0.0F || !Float.isFinite(damage)) {
            return 0.0F;
        }
        float before = vehicleHealth(vehicle);
        boolean methodApplied = invokeVoid(vehicle, new String[] { "onHurt" }, damage, source, true);
        if (!methodApplied && Float.isFinite(before)) {
            invokeVoid(vehicle, new String[] { "setHealth" }, Math.max(0.0F, before - damage));
        }
        float after = vehicleHealth(vehicle);
        if (Float.isFinite(before) && Float.isFinite(after)) {
            return Math.max(0.0F, before - after);
        }
        return methodApplied ? damage : 0.0F;
    }

    /**
     * Requires a finite numeric turret health. It then zeroes the health, sets the damaged flag
     * and calls handlePartHealth in that order, and re-reads the value. If the re-read fails, it
     * assumes 0 when the set succeeded and the old value otherwise, so the reported loss is 40
     * when health goes from 40 to 0.
     */
    static float breakTurret(Object vehicle) {
        if (vehicle == null) {
            return 0.0F;
        }
        Object turretHealth = invokeNoArg(vehicle, "getTurretHealth");
        if (!(turretHealth instanceof Number before)) {
            return 0.0F;
        }
        float beforeValue = before.floatValue();
        if (!Float.isFinite(beforeValue)) {
            return 0.0F;
        }
        boolean setOk = invokeVoid(vehicle, new String[] { "setTurretHealth" }, 0.0F);
        invokeVoid(vehicle, new String[] { "setTurretDamaged" }, true);
        invokeVoid(vehicle, new String[] { "handlePartHealth" });
        Object after = invokeNoArg(vehicle, "getTurretHealth");
        float afterValue = after instanceof Number number ? number.floatValue() : setOk ? 0.0F : beforeValue;
        return Math.max(0.0F, beforeValue - afterValue);
    }

    /**
     * Either a true damaged flag or a non-positive health counts as broken, so it still works
     * where only one of the two accessors exists.
     */
    static boolean isTurretBroken(Object vehicle) {
        Object damaged = invokeNoArg(vehicle, "getTurretDamaged");
        if (damaged instanceof Boolean isDamaged && isDamaged) {
            return true;
        }
        Object health = invokeNoArg(vehicle, "getTurretHealth");
        return health instanceof Number number && number.floatValue() <= 0.0F;
    }

    /**
     * Lowers engine health to max × fraction, with the fraction clamped to [0, 0.95], and never
     * raises it. With max 200 and health 150, fraction 0.3 sets 60 and returns 90, while fraction
     * 0.9 targets 180, keeps 150, returns 0 but still sets the damaged flag. A zero, negative or
     * unreadable health returns 0 without any change.
     */
    static float damageMainEngineToFraction(Object vehicle, double fraction) {
        if (vehicle == null) {
            return 0.0F;
        }
        Object healthValue = invokeNoArg(vehicle, "getMainEngineHealth");
        Object maxValue = invokeNoArg(vehicle, "getEngineMaxHealth");
        if (!(healthValue instanceof Number healthNumber) || !(maxValue instanceof Number maxNumber)) {
            return 0.0F;
        }
        float health = healthNumber.floatValue();
        float max = maxNumber.floatValue();
        if (!Float.isFinite(health) || !Float.isFinite(max) || max <= 0.0F || health <= 0.0F) {
            return 0.0F;
        }
        float target = (float) (max * Math.max(0.0D, Math.min(0.95D, fraction)));
        float next = Math.min(health, target);
        invokeVoid(vehicle, new String[] { "setMainEngineHealth" }, next);
        invokeVoid(vehicle, new String[] { "setMainEngineDamaged" }, true);
        invokeVoid(vehicle, new String[] { "handlePartHealth" });
        Object afterValue = invokeNoArg(vehicle, "getMainEngineHealth");
        float after = afterValue instanceof Number number ? number.floatValue() : next;
        return Math.max(0.0F, health - after);
    }

    /**
     * Pushes along the horizontal direction from source to target and uses +X when the two
     * overlap. pushNew is preferred; otherwise the impulse is added to the current velocity. For
     * example, an offset of (3, 4) with power 2 gives (1.2, 1.6).
     */
    static boolean throwVehicleAway(Object target, Object source, double horizontalPower, double verticalPower) {
        if (target == null || source == null || horizontalPower <= 0.0D) {
            return false;
        }
        double[] targetPos = position(target);
        double[] sourcePos = position(source);
        double dx = targetPos[0] - sourcePos[0];
        double dz = targetPos[2] - sourcePos[2];
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.00001D) {
            dx = 1.0D;
            dz = 0.0D;
            length = 1.0D;
        }
        double vx = dx / length * horizontalPower;
        double vz = dz / length * horizontalPower;
        if (invokeVoid(target, new String[] { "pushNew" }, vx, verticalPower, vz)) {
            return true;
        }
        double[] velocity = velocity(target);
        return setVelocity(target, velocity[0] + vx, velocity[1] + verticalPower, velocity[2] + vz);
    }

    /**
     * Aims at the target's center moved ahead by its velocity times lead, with a negative lead
     * treated as 0. The horizontal speed is exactly horizontalPower, and vy adds dy × 0.025
     * clamped to [-0.12, 0.38] to verticalPower: dy 10 adds 0.25 and dy 20 is capped at 0.38. The
     * launcher's velocity is replaced, not added to, and the result is false when the target is
     * straight above or below.
     */
    static boolean launchToward(Object launcher, Object target, double horizontalPower, double verticalPower, double lead) {
        if (launcher == null || target == null || horizontalPower <= 0.0D) {
            return false;
        }
        double[] start = centerPosition(launcher);
        double[] end = centerPosition(target);
        double[] targetVelocity = velocity(target);
        end[0] += targetVelocity[0] * Math.max(0.0D, lead);
        end[1] += targetVelocity[1] * Math.max(0.0D, lead);
        end[2] += targetVelocity[2] * Math.max(0.0D, lead);
        double dx = end[0] - start[0];
        double dz = end[2] - start[2];
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 0.00001D) {
            return false;
        }
        double dy = end[1] - start[1];
        double vx = dx / horizontal * horizontalPower;
        double vz = dz / horizontal * horizontalPower;
        double vy = verticalPower + Math.max(-0.12D, Math.min(0.38D, dy * 0.025D));
        boolean applied = setVelocity(launcher, vx, vy, vz);
        if (applied) {
            // The impulse flag is set only after a successful velocity write, so a failed write
            // leaves the entity untouched.
            setBooleanField(launcher, true, "hasImpulse", "f_19812_");
        }
        return applied;
    }

    /**
     * Leads the target by twice its XZ velocity and then moves the subject's horizontal velocity
     * part way toward the desired one, with blend capped at 0.5. Y is left as it is. For example,
     * current vx 0, desired 1 and blend 0.2 give 0.2.
     */
    static boolean steerToward(Object subject, Object target, double blend, double horizontalPower) {
        if (subject == null || target == null || blend <= 0.0D) {
            return false;
        }
        double[] start = centerPosition(subject);
        double[] end = centerPosition(target);
        double[] targetVelocity = velocity(target);
        end[0] += targetVelocity[0] * 2.0D;
        end[2] += targetVelocity[2] * 2.0D;
        double dx = end[0] - start[0];
        double dz = end[2] - start[2];
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 0.00001D) {
            return false;
        }
        double[] current = velocity(subject);
        double targetVx = dx / horizontal * horizontalPower;
        double targetVz = dz / horizontal * horizontalPower;
        double amount = Math.max(0.0D, Math.min(0.5D, blend));
        return setVelocity(subject, current[0] + (targetVx - current[0]) * amount, current[1],
                current[2] + (targetVz - current[2]) * amount);
    }

    /**
     * Always adds to the current velocity through setVelocity rather than pushNew, and marks the
     * impulse flag. Power is not checked, so negative values pull toward the source.
     */
    static boolean pushAway(Object target, Object source, double horizontalPower, double verticalPower) {
        if (target == null || source == null) {
            return false;
        }
        double[] targetPos = position(target);
        double[] sourcePos = position(source);
        double dx = targetPos[0] - sourcePos[0];
        double dz = targetPos[2] - sourcePos[2];
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.00001D) {
            dx = 1.0D;
            dz = 0.0D;
            length = 1.0D;
        }
        double vx = dx / length * horizontalPower;
        double vz = dz / length * horizontalPower;
        double[] velocity = velocity(target);
        boolean applied = setVelocity(target, velocity[0] + vx, velocity[1] + verticalPower, velocity[2] + vz);
        if (applied) {
            setBooleanField(target, true, "hasImpulse", "f_19812_");
        }
        return applied;
    }

    /**
     * Pulls along the full 3D direction toward the source. The vertical part is scaled by
     * verticalScalar clamped to [0, 1], so 0 gives a purely horizontal pull. Positions closer than
     * 1e-4 return false.
     */
    static boolean pullVehicleToward(Object target, Object source, double strength, double verticalScalar) {
        if (target == null || source == null || strength <= 0.0D) {
            return false;
        }
        double[] targetPos = position(target);
        double[] sourcePos = position(source);
        double dx = sourcePos[0] - targetPos[0];
        double dy = sourcePos[1] - targetPos[1];
        double dz = sourcePos[2] - targetPos[2];
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 0.0001D) {
            return false;
        }
        double vx = dx / length * strength;
        double vy = dy / length * strength * Math.max(0.0D, Math.min(1.0D, verticalScalar));
        double vz = dz / length * strength;
        if (invokeVoid(target, new String[] { "pushNew" }, vx, vy, vz)) {
            return true;
        }
        double[] velocity = velocity(target);
        return setVelocity(target, velocity[0] + vx, velocity[1] + vy, velocity[2] + vz);
    }

    /**
     * Works at most once per projectile because of the persistent flag. It rotates the velocity by
     * offsetAngle degrees of yaw and by 0.24 × offsetAngle of pitch clamped to [8, 28] degrees,
     * then clamps the final pitch to ±70 degrees and keeps the speed unchanged. For example,
     * offset 50 gives a 12 degree pitch change, and offset 200 gives 28.
     */
    static boolean breakProjectileLock(Object projectile, double offsetAngle) {
        if (projectile == null || persistentBoolean(projectile, "avdp_lock_broken")) {
            return false;
        }

        double[] velocity = velocity(projectile);
        double horizontal = Math.sqrt(velocity[0] * velocity[0] + velocity[2] * velocity[2]);
        double speed = Math.sqrt(horizontal * horizontal + velocity[1] * velocity[1]);
        if (speed < 0.00001D) {
            return false;
        }

        // Deflection direction is derived from the projectile identity and age rather than a random source.
        int phase = System.identityHashCode(projectile) ^ (tickCount(projectile) * 31);
        // Bit 0 of phase chooses the yaw side and bit 1 chooses the pitch side.
        double yawSign = (phase & 1) == 0 ? 1.0D : -1.0D;
        double pitchSign = (phase & 2) == 0 ? 1.0D : -1.0D;
        double yawOffset = yawSign * Math.toRadians(Math.max(0.0D, offsetAngle));
        double pitchOffset = pitchSign * Math.toRadians(Math.min(28.0D, Math.max(8.0D, offsetAngle * 0.24D)));
        double pitch = Math.atan2(velocity[1], Math.max(0.000001D, horizontal));
        pitch = Math.max(Math.toRadians(-70.0D), Math.min(Math.toRadians(70.0D), pitch + pitchOffset));
        double yaw = Math.atan2(velocity[2], velocity[0]) + yawOffset;
        double cosPitch = Math.cos(pitch);
        double newX = speed * cosPitch * Math.cos(yaw);
        double newY = speed * Math.sin(pitch);
        double newZ = speed * cosPitch * Math.sin(yaw);

        // The avdp_lock_* vector is what maintainBrokenProjectileLock reads back. The other keys
        // receive the same vector and flags, and the flag set first blocks any second call.
        putPersistentBoolean(projectile, "avdp_lock_broken", true);
        putPersistentBoolean(projectile, "avdp_countermeasure_neutralized", true);
        putPersistentLong(projectile, "avdp_neutralized_tick", tickCount(projectile));
        putPersistentDouble(projectile, "avdp_lock_x", newX);
        putPersistentDouble(projectile, "avdp_lock_y", newY);
        putPersistentDouble(projectile, "avdp_lock_z", newZ);
        putPersistentBoolean(projectile, "aim_time", false);
        putPersistentBoolean(projectile, "limit_homing_time", true);
        putPersistentDouble(projectile, "limit_homing_x", newX);
        putPersistentDouble(projectile, "limit_homing_y", newY);
        putPersistentDouble(projectile, "limit_homing_z", newZ);
        putPersistentDouble(projectile, "deltalockx", newX);
        putPersistentDouble(projectile, "deltalocky", newY);
        putPersistentDouble(projectile, "deltalockz", newZ);
        // Wrapping null in an Object[] passes one null argument; a bare null would be taken as a
        // null varargs array.
        invokeVoid(projectile, new String[] { "setTarget" }, new Object[] { null });
        return setVelocity(projectile, newX, newY, newZ);
    }

    /**
     * Meant to run repeatedly after breakProjectileLock: each call rewrites the homing keys,
     * clears the target and re-applies the stored velocity. It returns false when the flag is
     * absent or any stored component is missing, since the NaN fallback fails the finiteness test.
     */
    static boolean maintainBrokenProjectileLock(Object projectile) {
        if (!persistentBoolean(projectile, "avdp_lock_broken")) {
            return false;
        }

        double x = persistentDouble(projectile, "avdp_lock_x", Double.NaN);
        double y = persistentDouble(projectile, "avdp_lock_y", Double.NaN);
        double z = persistentDouble(projectile, "avdp_lock_z", Double.NaN);
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return false;
        }

        putPersistentBoolean(projectile, "aim_time", false);
        putPersistentBoolean(projectile, "limit_homing_time", true);
        putPersistentDouble(projectile, "deltalockx", x);
        putPersistentDouble(projectile, "deltalocky", y);
        putPersistentDouble(projectile, "deltalockz", z);
        invokeVoid(projectile, new String[] { "setTarget" }, new Object[] { null });
        return setVelocity(projectile, x, y, z);
    }

    /**
     * Records the first speed it sees as the baseline under avdp_unboosted_speed and then holds
     * the speed at baseline × multiplier, skipping the write when the change is within 0.25%. With
     * baseline 2 and multiplier 1.5, speed 2 is scaled to 3, and on the next call speed 3 is left
     * alone. Deflected projectiles are skipped, so their stored vector is not rescaled.
     */
    static double enforceProjectileSpeedMultiplier(Object projectile, double multiplier) {
        if (projectile == null || !Double.isFinite(multiplier) || multiplier <= 0.0D
                || persistentBoolean(projectile, "avdp_lock_broken")) {
            return 0.0D;
        }

        double[] velocity = velocity(projectile);
        double speed = Math.sqrt(velocity[0] * velocity[0] + velocity[1] * velocity[1] + velocity[2] * velocity[2]);
        if (!Double.isFinite(speed) || speed < 0.00001D) {
            return 0.0D;
        }

        double baseline = persistentDouble(projectile, "avdp_unboosted_speed", Double.NaN);
        if (!Double.isFinite(baseline) || baseline < 0.00001D) {
            baseline = speed;
            putPersistentDouble(projectile, "avdp_unboosted_speed", baseline);
        }

        double target = baseline * multiplier;
        if (!Double.isFinite(target) || target < 0.00001D) {
            return 0.0D;
        }

        double scale = target / speed;
        if (Math.abs(scale - 1.0D) > 0.0025D) {
            setVelocity(projectile, velocity[0] * scale, velocity[1] * scale, velocity[2] * scale);
        }
        return target;
    }

    /**
     * With next set, the segment runs from the current position forward by 1.35 ticks of velocity.
     * Otherwise it runs from the position saved by rememberPosition to the current one, defaulting
     * to a zero-length segment. The distance is measured to the target's feet position.
     */
    static double sweptDistanceTo(Object projectile, Object target, boolean next) {
        double[] pos = position(projectile);
        double[] a;
        double[] b;
        if (next) {
            double[] velocity = velocity(projectile);
            a = pos;
            b = new double[] {
                    pos[0] + velocity[0] * 1.35D,
                    pos[1] + velocity[1] * 1.35D,
                    pos[2] + velocity[2] * 1.35D
            };
        } else {
            a = new double[] {
                    persistentDouble(projectile, "avdp_prev_x", pos[0]),
                    persistentDouble(projectile, "avdp_prev_y", pos[1]),
                    persistentDouble(projectile, "avdp_prev_z", pos[2])
            };
            b = pos;
        }
        return pointToSegmentDistance(position(target), a, b);
    }

    /**
     * Must be called each tick after the sweep check for the backward sweep to cover exactly one
     * tick of travel.
     */
    static void rememberPosition(Object entity) {
        double[] pos = position(entity);
        putPersistentDouble(entity, "avdp_prev_x", pos[0]);
        putPersistentDouble(entity, "avdp_prev_y", pos[1]);
        putPersistentDouble(entity, "avdp_prev_z", pos[2]);
    }

    /**
     * Each axis tries two getter names and then a field, and gives 0 when all three fail, so an
     * unreadable entity sits at the origin.
     */
    static double[] position(Object entity) {
        return new double[] {
                coordinate(entity, "getX", "m_20185_", "f_19854_"),
                coordinate(entity, "getY", "m_20186_", "f_19855_"),
                coordinate(entity, "getZ", "m_20189_", "f_19856_")
        };
    }

    /**
     * An absolute eye Y is preferred. Otherwise eye height is added to the feet Y, and if both
     * fail the feet position is returned.
     */
    static double[] eyePosition(Object entity) {
        double[] position = position(entity);
        Object eyeYValue = invokeNoArg(entity, "getEyeY", "m_20188_");
        if (eyeYValue instanceof Number eyeYNumber && Double.isFinite(eyeYNumber.doubleValue())) {
            position[1] = eyeYNumber.doubleValue();
            return position;
        }
        Object eyeHeightValue = invokeNoArg(entity, "getEyeHeight", "m_20192_");
        if (eyeHeightValue instanceof Number number && Double.isFinite(number.doubleValue())) {
            position[1] += number.doubleValue();
        }
        return position;
    }

    static double[] centerPosition(Object entity) {
        double[] position = position(entity);
        // An unreadable height counts as 1.0, which raises the point by 0.5.
        position[1] += entityHeight(entity) * 0.5D;
        return position;
    }

    static double entityWidth(Object entity) {
        Object value = invokeNoArg(entity, "getBbWidth", "m_20205_");
        // Unreadable width defaults to 1.0 and negative width is floored at 0; entityHeight below
        // follows the same rule.
        return value instanceof Number number && Double.isFinite(number.doubleValue())
                ? Math.max(0.0D, number.doubleValue())
                : 1.0D;
    }

    static double entityHeight(Object entity) {
        Object value = invokeNoArg(entity, "getBbHeight", "m_20206_");
        return value instanceof Number number && Double.isFinite(number.doubleValue())
                ? Math.max(0.0D, number.doubleValue())
                : 1.0D;
    }

    /**
     * Returns a zero vector when the movement object is missing, and each component goes through
     * numberValue.
     */
    static double[] velocity(Object entity) {
        Object movement = invokeNoArg(entity, "getDeltaMovement", "m_20184_");
        if (movement == null) {
            return new double[] { 0.0D, 0.0D, 0.0D };
        }
        return new double[] {
                numberValue(movement, "x", "f_82479_"),
                numberValue(movement, "y", "f_82480_"),
                numberValue(movement, "z", "f_82481_")
        };
    }

    /**
     * Projects the point onto segment a→b and clamps the parameter to [0, 1]; a segment shorter
     * than 1e-5 collapses to a. For example, a = (0, 0, 0), b = (10, 0, 0) and point (15, 3, 0)
     * give t = 1 and distance √34 ≈ 5.83.
     */
    private static double pointToSegmentDistance(double[] point, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double dz = b[2] - a[2];
        double px = point[0] - a[0];
        double py = point[1] - a[1];
        double pz = point[2] - a[2];
        double lengthSq = dx * dx + dy * dy + dz * dz;
        double t = lengthSq < 1.0E-10D ? 0.0D : (px * dx + py * dy + pz * dz) / lengthSq;
        t = Math.max(0.0D, Math.min(1.0D, t));
        double ox = point[0] - (a[0] + dx * t);
        double oy = point[1] - (a[1] + dy * t);
        double oz = point[2] - (a[2] + dz * t);
        return Math.sqrt(ox * ox + oy * oy + oz * oz);
    }

    /**
     * Every velocity write in this class goes through here, and the result says whether it was
     * applied.
     */
    private static boolean setVelocity(Object entity, double x, double y, double z) {
        return ReflectionCache.setVelocityBoolean(entity, x, y, z);
    }

    private static Object newVec3(double x, double y, double z) {
        try {
            Class<?> vec3 = Class.forName("net.minecraft.world.phys.Vec3");
            Constructor<?> constructor = vec3.getDeclaredConstructor(double.class, double.class, double.class);
            constructor.setAccessible(true);
            return constructor.newInstance(x, y, z);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Tries the names as fields first and then as no-arg methods, returning 0 when neither yields
     * a number.
     */
    private static double numberValue(Object target, String... names) {
        Number field = readNumberField(target, names);
        if (field != null) {
            return field.doubleValue();
        }
        Object methodValue = invokeNoArg(target, names);
        return methodValue instanceof Number number ? number.doubleValue() : 0.0D;
    }

    /**
     * The getter names are tried before the field, and 0 is returned when all fail.
     */
    private static double coordinate(Object entity, String mappedName, String srgName, String fallbackField) {
        Object value = invokeNoArg(entity, mappedName, srgName);
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        Number field = readNumberField(entity, fallbackField);
        return field == null ? 0.0D : field.doubleValue();
    }

    private static String simpleName(Object entity) {
        return entity == null ? "" : entity.getClass().getSimpleName().toLowerCase(Locale.ROOT);
    }

    /**
     * Double-checked lazy evaluation. The class is loaded without being initialized, and its
     * static no-arg method is called once. Any failure, including a LinkageError, caches false,
     * and later changes in that component are never seen because the result is kept for the life
     * of this class.
     */
    static boolean externalCountermeasureEngineActive() {
        Boolean cached = EXTERNAL_COUNTERMEASURE_ENGINE;
        if (cached != null) {
            return cached.booleanValue();
        }
        synchronized (ReflectionBridge.class) {
            cached = EXTERNAL_COUNTERMEASURE_ENGINE;
            if (cached != null) {
                return cached.booleanValue();
            }
            boolean active = false;
            try {
                Class<?> api = Class.forName(
                        "com.pedro.battleperformance.api.BattlePerformanceApi",
                        false,
                        ReflectionBridge.class.getClassLoader());
                Method method = api.getMethod("isCountermeasureEngineActive");
                Object value = method.invoke(null);
                active = value instanceof Boolean enabled && enabled.booleanValue();
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                active = false;
            }
            EXTERNAL_COUNTERMEASURE_ENGINE = Boolean.valueOf(active);
            return active;
        }
    }

    /**
     * Maps known lowercased class-name suffixes to fixed registry ids. Any other class yields its
     * full lowercased name, which contains no colon and so never matches an exact-id check.
     */
    private static String fallbackId(Object entity) {
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        if (className.endsWith("chronoshotentity")) {
            return "arphex:chrono_shot";
        }
        if (className.endsWith("bloodprojectileentity")) {
            return "arphex:blood_projectile";
        }
        if (className.endsWith("spacetimeanchorentity")) {
            return "arphex:spacetime_anchor";
        }
        if (className.endsWith("gravitonshotentity")) {
            return "arphex:graviton_shot";
        }
        if (className.endsWith("genesisshotentity")) {
            return "arphex:genesis_shot";
        }
        if (className.endsWith("sphereanimentity")) {
            return "arphex:sphere_anim";
        }
        if (className.endsWith("entropyconduitentity")) {
            return "arphex:entropy_conduit";
        }
        if (className.endsWith("arachnoidtrisectorentity")) {
            return "arphex:arachnoid_trisector";
        }
        if (className.endsWith("diabolosdecimatorentity")) {
            return "arphex:diabolos_decimator";
        }
        if (className.endsWith("smokedecoyentity")) {
            return "superbwarfare:smoke_decoy";
        }
        if (className.endsWith("flaredecoyentity")) {
            return "superbwarfare:flare_decoy";
        }
        return className;
    }

    private static Object invokeNoArg(Object target, String... names) {
        return invoke(target, names);
    }

    /**
     * Tries each name in order and returns the first successful call's result. A method that
     * throws moves on to the next name. Null is ambiguous: it covers a null target, no match, a
     * null return and a void method.
     */
    private static Object invoke(Object target, String[] names, Object... args) {
        if (target == null) {
            return null;
        }
        for (String name : names) {
            try {
                Method method = findCompatibleMethod(target.getClass(), name, args);
                if (method == null) {
                    continue;
                }
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Returns true as soon as any name is invoked without throwing, whatever the method returns.
     * Callers use that true as "applied".
     */
    private static boolean invokeVoid(Object target, String[] names, Object... args) {
        if (target == null) {
            return false;
        }
        for (String name : names) {
            try {
                Method method = findCompatibleMethod(target.getClass(), name, args);
                if (method == null) {
                    continue;
                }
                method.setAccessible(true);
                method.invoke(target, args);
                return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return false;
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

    private static Method findMethodInHierarchy(Class<?> type, String name, int argCount) {
        return ReflectionCache.findMethodInHierarchy(type, name, argCount);
    }

    private static boolean setBooleanField(Object target, boolean value, String... names) {
        return ReflectionCache.setBooleanField(target, value, names);
    }

    private static Number readNumberField(Object target, String... names) {
        return ReflectionCache.readNumberField(target, names);
    }

    private static Boolean readBooleanField(Object target, String... names) {
        return ReflectionCache.readBooleanField(target, names);
    }

    private static Object readObjectField(Object target, String... names) {
        return ReflectionCache.readObjectField(target, names);
    }
}
