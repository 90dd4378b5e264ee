/*
 * Plays the round-one coin toss that shows who starts. sync reads the GameView and starts an
 * 80-tick show once, while more than 400 mulligan ticks remain, clamped to what is left. tick
 * counts the show down each client tick and reports its end. draw renders the spinning coin and
 * the result text. ticksLeft and the nextAudio cursor are shared by all three, and audio fires
 * each cue as its tick is reached.
 */
package net.lorvifen.minigames.client;

import com.mojang.math.Axis;

import java.util.List;

import net.lorvifen.minigames.engine.GameView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

final class MobCoinToss {
    /**
     * Shown whenever the coin's depth is non-negative; the texture also has package visibility.
     */
    static final Identifier FRONT=Identifier.parse("lorvifen_minigames:textures/gui/mwent_coin_front.png");
    private static final Identifier BACK=Identifier.parse("lorvifen_minigames:textures/gui/mwent_coin_back.png");
    /**
     * The coin moves for the first 40 of 80 ticks and rests, settled, for the rest.
     */
    private static final int FLIGHT_TICKS=40;
    private record AudioCue(int at,String id,float volume,float pitch){}
    /**
     * Six chimes sound 7 ticks apart with falling volume and rising pitch, then a landing sound at
     * tick 40.
     */
    private static final List<AudioCue> AUDIO=List.of(new AudioCue(0,"minecraft:block.amethyst_cluster.hit",.17f,1.35f),new AudioCue(7,"minecraft:block.amethyst_cluster.hit",.16f,1.45f),new AudioCue(14,"minecraft:block.amethyst_cluster.hit",.15f,1.55f),new AudioCue(21,"minecraft:block.amethyst_cluster.hit",.14f,1.65f),new AudioCue(28,"minecraft:block.amethyst_cluster.hit",.13f,1.75f),new AudioCue(35,"minecraft:block.amethyst_cluster.hit",.12f,1.85f),new AudioCue(40,"minecraft:entity.experience_orb.pickup",.38f,1.45f));
    /**
     * seen makes the show start at most once per instance.
     */
    private int ticksLeft,starter,nextAudio;private boolean seen,spectator;
    MobCoinToss(GameView view){sync(view);}
    /**
     * Example: phaseTicksLeft 460 gives remaining 60, so ticksLeft is 60 and elapsed is 20. Cues
     * at 0, 7 and 14 are skipped silently, and the cue at 21 waits. Later syncs can only shorten
     * ticksLeft, and end the show when remaining reaches 0.
     */
    void sync(GameView view){int remaining=view.phase.equals("mulligan")&&view.battle.round==1?Math.max(0,view.battle.phaseTicksLeft-400):0;if(!seen&&remaining>0){seen=true;ticksLeft=Math.min(80,remaining);starter=view.battle.roundStarter;spectator=view.spectator;int elapsed=80-ticksLeft;while(nextAudio<AUDIO.size()&&AUDIO.get(nextAudio).at()<elapsed)nextAudio++;audio(elapsed);}else if(active()){ticksLeft=remaining>0?Math.min(ticksLeft,remaining):0;audio(80-ticksLeft);}}
    boolean active(){return ticksLeft>0;} boolean settled(){return active()&&80-ticksLeft>=FLIGHT_TICKS;}
    /**
     * Returns true only on the tick that reaches zero.
     */
    boolean tick(){if(!active())return false;ticksLeft--;audio(80-ticksLeft);return ticksLeft==0;}
    /**
     * Starter 0 spins 10 half-turns and ends at cos 1 on the front; starter 1 spins 11 and ends on
     * the back. The cubic ease slows the spin as it lands. The lift peaks at 58 pixels mid-flight,
     * while the shadow narrows from 54 to 30 and fades from alpha 78 to 43.
     */
    void draw(GuiGraphicsExtractor g,int screenW,int screenH,float partial){if(!active())return;Font font=Minecraft.getInstance().font;int w=Math.min(340,screenW-48),h=Math.min(248,screenH-56),x=(screenW-w)/2,y=(screenH-h)/2,cx=screenW/2;double elapsed=80-ticksLeft+partial,motion=Math.min(1,elapsed/FLIGHT_TICKS),ease=1-Math.pow(1-motion,3);int turns=starter==0?10:11;double angle=ease*turns*Math.PI;double depth=Math.cos(angle);double lift=Math.sin(motion*Math.PI)*58.0;int coinY=y+132-(int)Math.round(lift);int shadow=(int)Math.round(54-24*Math.sin(motion*Math.PI));int alpha=(int)Math.round(78-35*Math.sin(motion*Math.PI));GameFlyoutUi.begin(g,screenW,screenH);try{GameFlyoutUi.drawPanel(g,x,y,w,h);GameText.centered(g,font,Component.translatable("ui.lorvifen_minigames.battle_coin_title"),cx,y+19,0xFFF0E5C9);g.fill(cx-shadow/2,y+184,cx+(shadow+1)/2,y+187,(alpha<<24)|0x6080B);
        // The tilt wobbles up to 13 degrees and decays to zero as the motion finishes.
        g.pose().pushMatrix();PortGui.translate(g,cx,coinY,20);PortGui.mulPose(g,Axis.ZP.rotationDegrees((float)(Math.sin(motion*Math.PI*3)*13*(1-motion))));
        // Horizontal scale follows |cos|, floored at .055 so the edge-on coin stays visible, and
        // the sign picks the face.
        PortGui.scale(g,(float)(4.5*Math.max(.055,Math.abs(depth))),4.5f);PortGui.blit(g,depth>=0?FRONT:BACK,-8,-8,16,16,0,0,16,16,16,16);g.nextStratum();g.pose().popMatrix();
        // The result text replaces the tossing text at 90% motion, and spectators see player one
        // or player two wording.
        Component status=motion<.9?Component.translatable("ui.lorvifen_minigames.battle_coin_tossing"):Component.translatable(spectator?(starter==0?"ui.lorvifen_minigames.battle_coin_player_one_first":"ui.lorvifen_minigames.battle_coin_player_two_first"):(starter==0?"ui.lorvifen_minigames.battle_coin_you_first":"ui.lorvifen_minigames.battle_coin_opponent_first"));GameText.centered(g,font,status,cx,y+211,motion<.9?0xFFB9C6C2:starter==0?0xFFFFD77A:0xFFD7DEE2);}finally{GameFlyoutUi.end(g);}}
    /**
     * When several cues are reached at once, the cursor passes them all but only the latest one
     * plays.
     */
    private void audio(int elapsed){AudioCue latest=null;while(nextAudio<AUDIO.size()&&AUDIO.get(nextAudio).at()<=elapsed)latest=AUDIO.get(nextAudio++);if(latest!=null)MobBattleSounds.play(latest.id(),latest.volume(),latest.pitch(),false,SoundSource.PLAYERS);}
}
