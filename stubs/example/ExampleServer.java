// Example start on the stand-in host (not the real game): does what Forge does at start and no
// more, then runs a server level where an Arachnoid faces a tank 25 blocks away.
package example;

import com.atsuishio.superbwarfare.entity.vehicle.M1a2Entity;
import com.pedro.arphexvehicle.ArPhExVehicleDamagePatch;
import net.arphex.entity.ArachnoidTrisectorEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModLoader;

public final class ExampleServer {
    private ExampleServer() {
    }

    public static void main(String[] args) throws Exception {
        ModLoader.load(ArPhExVehicleDamagePatch.class);
        Level level = new Level(false);
        M1a2Entity tank = new M1a2Entity(level);
        tank.setPos(25.0D, 0.0D, 0.0D);
        level.addFreshEntity(tank);
        Player driver = new Player(level);
        level.addFreshEntity(driver);
        driver.startRiding(tank);
        ArachnoidTrisectorEntity arachnoid = new ArachnoidTrisectorEntity(level);
        arachnoid.setPos(0.0D, 0.0D, 0.0D);
        level.addFreshEntity(arachnoid);
        arachnoid.setTarget(driver);
        for (int i = 0; i < 200; i++) level.tick();
        System.out.println("Example finished: tank hull " + tank.getHealth() + "/" + tank.getMaxHealth() + ".");
    }
}
