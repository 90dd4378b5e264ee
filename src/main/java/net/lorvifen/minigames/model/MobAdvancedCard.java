/*
 * Holds the advanced authoring options of a mob card and checks them. The kind decides what is
 * allowed: anything but auto is persistent, and only scenario may carry chapters.
 */
package net.lorvifen.minigames.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class MobAdvancedCard{public static final List<String>KINDS=List.of("auto","artifact","location","scenario","trap");
public String kind="auto",progressEvent="ally_played",progressTag="",trapEvent="enemy_played";
public List<MobAuthoredCard.Rule>chapters=new ArrayList<>();public List<Integer>choices=new ArrayList<>();public List<String>statuses=new ArrayList<>();
public int counter=0,timer=0,evolve=-1,stratagem=0;
/**
 * empty looks only at kind, the lists and the counters. The three event and tag strings do not
 * count, and evolve of -1 counts as unset.
 */
public boolean persistent(){return !kind.equals("auto");}public boolean empty(){return kind.equals("auto")&&chapters.isEmpty()&&choices.isEmpty()&&statuses.isEmpty()&&counter==0&&timer==0&&evolve<0&&stratagem==0;}
/**
 * When unit is true, persistent kinds are rejected. Each chapter is checked by wrapping it alone
 * in a throwaway MobAuthoredCard. A trap with one chapter fails, since only scenario may have any.
 */
public void validate(boolean unit){if(kind==null||!KINDS.contains(kind)||unit&&persistent()||progressEvent==null||!MobAuthoredCard.EVENTS.contains(progressEvent)||progressTag==null||!(progressTag.isEmpty()||MobCardMechanics.TAGS.contains(progressTag))||trapEvent==null||!Set.of("enemy_played","enemy_special_played","turn_end").contains(trapEvent)||chapters==null||chapters.size()>4||choices==null||choices.size()>12||choices.stream().anyMatch(i->i==null||i<0||i>4095)||statuses==null||statuses.size()>8||statuses.stream().anyMatch(s->!Set.of("veil","immunity","resilience","doomed").contains(s))||counter<0||counter>99||timer<0||timer>20||evolve<-1||evolve>4095||stratagem<0||stratagem>5)throw new IllegalArgumentException("card_authoring_invalid");if(!kind.equals("scenario")&&!chapters.isEmpty())throw new IllegalArgumentException("card_authoring_invalid");for(MobAuthoredCard.Rule chapter:chapters){MobAuthoredCard check=new MobAuthoredCard();check.rules.add(chapter);check.validate(true);/* every chapter must be a deploy rule without a chosen target */if(!(chapter.event.equals("deploy")&&!chapter.target.selection.equals("choose")))throw new IllegalArgumentException("card_authoring_invalid");}}}
