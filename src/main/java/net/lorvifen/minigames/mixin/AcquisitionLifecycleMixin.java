/*
 * Redirects the Function.apply call inside the registry-load lambda. JSON entries under
 * villager_trade/acquisition/ in this mod's namespace that come from the acquisition pack get a
 * RegistrationInfo with no known pack info and a stable lifecycle.
 */
package net.lorvifen.minigames.mixin;

import com.mojang.serialization.Lifecycle;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.RegistrationInfo;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceManagerRegistryLoadTask;
import net.minecraft.server.packs.resources.Resource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ResourceManagerRegistryLoadTask.class)
abstract class AcquisitionLifecycleMixin {
    // Villager trades from the acquisition pack are registered with a stable lifecycle
    @Redirect(method = "lambda$load$2",at=@At(value="INVOKE",target="Ljava/util/function/Function;apply(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object minigames$tradeLifecycle(Function<Object,Object> cache,Object known,FileToIdConverter converter,RegistryOps<?>ops,Identifier file,Resource resource){
        // All four checks must hold. Any other entry goes through the original function with the
        // original argument, which keeps normal loading unchanged.
        return resource.sourcePackId().equals("lorvifen_minigames/acquisition") && file.getNamespace().equals("lorvifen_minigames")
                && file.getPath().startsWith("villager_trade/acquisition/") && file.getPath().endsWith(".json")
                ? new RegistrationInfo(Optional.empty(),Lifecycle.stable())
                : cache.apply(known);
    }
}
