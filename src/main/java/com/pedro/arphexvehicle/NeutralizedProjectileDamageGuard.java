/*
 * Cancels or zeroes damage whose direct source entity carries one of three persistent
 * "neutralized" flags, so a projectile already defeated by a countermeasure cannot still hurt
 * anything. Each of the three living-damage events is checked the same way. The handler reads the
 * event's damage source and that source's direct entity by reflection, then tests the flags
 * through ReflectionBridge. Attack and hurt events are canceled. The final damage event has its
 * amount set to zero. A console notice is printed the first time any of these events is blocked.
 */
package com.pedro.arphexvehicle;

import java.lang.reflect.Method;

import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "arphex_vehicle_damage_patch")
public final class NeutralizedProjectileDamageGuard {
    /**
     * Set by announceOnce on its first call; plain static, not volatile or locked.
     */
    private static boolean announced;

    private NeutralizedProjectileDamageGuard() {
    }

    /**
     * HIGHEST priority together with receiveCanceled makes this run early and still run when
     * another listener has already canceled the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (isNeutralizedEvent(event)) {
            invokeOneArg(event, Boolean.TRUE, "setCanceled");
            announceOnce();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (isNeutralizedEvent(event)) {
            invokeOneArg(event, Boolean.TRUE, "setCanceled");
            announceOnce();
        }
    }

    /**
     * The damage stage is zeroed through setAmount instead of being canceled, so handlers that run
     * after this one see an amount of 0.0F.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (isNeutralizedEvent(event)) {
            invokeOneArg(event, Float.valueOf(0.0F), "setAmount");
            announceOnce();
        }
    }

    /**
     * Returns false when any reflective step yields null, for example when there is no source or
     * no direct entity. The entity counts as neutralized when any one of the three flags is true.
     */
    private static boolean isNeutralizedEvent(Object event) {
        Object source = invokeNoArg(event, "getSource");
        // Names are tried in order, and the first one that exists as a zero-argument method and
        // invokes without throwing wins.
        Object direct = invokeNoArg(source, "getDirectEntity", "m_7640_", "m_7639_");
        return direct != null && (ReflectionBridge.persistentBoolean(direct, "avdp_countermeasure_neutralized")
                || ReflectionBridge.persistentBoolean(direct, "bpp_neutralized")
                || ReflectionBridge.persistentBoolean(direct, "avdp_lock_broken"));
    }

    /**
     * For each name, looks up a zero-argument method anywhere in the owner's class hierarchy. If
     * invocation throws, the next name is tried. A method that exists but returns null still ends
     * the search with null.
     */
    private static Object invokeNoArg(Object owner, String... names) {
        if (owner == null) return null;
        for (String n : names) {
            Method m = findMethod(owner.getClass(), n, 0);
            if (m != null) try {
                m.setAccessible(true);
                return m.invoke(owner);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    private static boolean invokeOneArg(Object owner, Object value, String... names) {
        return ReflectionCache.invokeOneArg(owner, value, names);
    }

    private static Method findMethod(Class<?> type, String name, int arity) {
        return ReflectionCache.findMethodInHierarchy(type, name, arity);
    }

    private static boolean accepts(Class<?> param, Object value) {
        if (value == null) return !param.isPrimitive();
        if (param.isInstance(value)) return true;
        if (!param.isPrimitive()) return false;
        return param == boolean.class && value instanceof Boolean
                || param == float.class && value instanceof Float
                || param == double.class && value instanceof Double
                || param == int.class && value instanceof Integer
                || param == long.class && value instanceof Long
                || param == short.class && value instanceof Short
                || param == byte.class && value instanceof Byte
                || param == char.class && value instanceof Character;
    }

    /**
     * The message prints at most once per class load in the normal case. Two threads entering
     * together could both see false and both print.
     */
    private static void announceOnce() {
        if (!announced) {
            announced = true;
            System.out.println("[ArPhEx Vehicle Damage 2.9.4] COUNTERMEASURE GHOST-DAMAGE GUARD ACTIVE: damage from flare-neutralized projectiles canceled.");
        }
    }
}
