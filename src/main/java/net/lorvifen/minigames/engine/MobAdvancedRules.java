/*
 * Builds and updates the advanced authored state of units (hidden traps, scenario chapters,
 * timers, counters and statuses) and answers deck and board conditions as integers. created sets
 * this state once for a new non-token unit, and enter re-applies the veteran bonus and statuses
 * each time a card comes onto the board. event walks both boards after each game event to spring
 * traps and advance scenarios, while boundary and roundStart drive turn and round timing before
 * passing their events on to the authored effects. condition turns each condition kind into a
 * number, with yes or no answers given as 1 or 0.
 */
package net.lorvifen.minigames.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import net.lorvifen.minigames.engine.MobBattleView.Unit;
import net.lorvifen.minigames.model.MobAuthoredCard;

/**
 * Advanced authored mechanics: statuses, traps, scenarios, timers and deck conditions.
 */
public final class MobAdvancedRules {
	/**
	 * A persistent card starts at power 1. Statuses are copied from the card, but doomed is only
	 * ever added, so a unit already doomed stays doomed.
	 */
	public static void created(MobBattleView v, Unit u){var a=v.card(u).authored().advanced; if(a.persistent())u.power=1; u.hidden=a.kind.equals("trap"); u.counter=a.counter; u.timer=a.timer; u.veil=a.statuses.contains("veil"); u.immunity=a.statuses.contains("immunity"); u.resilience=a.statuses.contains("resilience"); u.doomed|=a.statuses.contains("doomed");}
	/**
	 * Opening tactics can never be targeted. Direct targeting also skips immune units and hidden
	 * units. The kind "any" matches everything, "unit" matches only units, and any other kind
	 * matches only non-units.
	 */
	public static boolean target(MobBattleView v, Unit u, String kind, boolean direct){if(u.openingTactic)return false; if(direct&&(u.immunity||(u.hidden&&v.card(u).unit())))return false; return kind.equals("any")||kind.equals("unit")==v.card(u).unit();}
	public static void enter(MobBattleView v, Unit u){
		// Only the difference from the bonus already applied is added, so re-entry never stacks
		// it. For example, in round 3 with amount 2 the bonus is 4; a unit that already had 2
		// gains 2 more.
		var c=v.card(u); if(!u.token&&c.effect().equals("veteran")){var f=(v.round-1)*c.amount(); u.power+=f-u.veteranApplied; u.veteranApplied=f;}
		var statuses=c.authored().advanced.statuses; u.veil|=statuses.contains("veil"); u.immunity|=statuses.contains("immunity"); u.resilience|=statuses.contains("resilience"); u.doomed|=statuses.contains("doomed");
	}
	/**
	 * Both boards are copied before looping because a sprung trap removes itself from its board.
	 * Allies are visited first, then enemies. Tokens, locked units and units at zero power or
	 * below are skipped, and so are hidden allies during a forecast.
	 */
	public static void event(MobBattleView v, String event, Unit subject, boolean enemy, int card){
		// Events raised by the other side are translated to this side's perspective.
		for(var second:new boolean[]{false,true})for(var u:List.copyOf(second?v.enemies:v.allies)){if(u.token||u.locked||u.power<=0||v.forecast&&u.hidden&&!second)continue; var c=v.card(u); var a=c.authored().advanced; var perspective=second==enemy?event:event.equals("ally_played")?"enemy_played":event.equals("special_played")?"enemy_special_played":event;
			// A trap springs only on the opposing side's matching event, or on any turn_end. Its
			// deploy rules run, then it leaves the board at power 0 and goes to the graveyard
			// unless it is doomed.
			if(a.kind.equals("trap")&&u.hidden&&perspective.equals(a.trapEvent)&&(second!=enemy||perspective.equals("turn_end"))){u.hidden=false; v.cue("trap_reveal",u,0,u.uid,u.card,second); v.cueCard("special",u.card,second,u.row,u.slot,9,0); for(var r:c.authored().rules)if(r.event.equals("deploy"))MobAuthoredEffects.trigger(v,u,r,second,subject,card,2000); (second?v.enemies:v.allies).remove(u); u.power=0; if(!u.doomed)(second?v.enemyGraveyard:v.graveyard).add(u);}
			// The unit's own event never advances it. A tag filter also needs a real catalog card.
			// n is the chapter index before the increment, so chapter 0 runs first, with rule id
			// 1000+n.
			if(a.kind.equals("scenario")&&u.chapter<a.chapters.size()&&perspective.equals(a.progressEvent)&&subject!=u&&(a.progressTag.isEmpty()||card>=0&&v.catalog().contains(card)&&v.card(card).mechanics().tags().contains(a.progressTag))){var n=u.chapter++; v.cue("scenario_progress",u,u.chapter,u.uid,u.card,second); MobAuthoredEffects.trigger(v,u,a.chapters.get(n),second,subject,card,1000+n);}
		}
	}
	/**
	 * turn_start clears the spent count of that side only. On turn_end each unlocked unit takes
	 * its pending rupture damage once, and a timer raises timer_expired only on the step from 1 to
	 * 0. The event itself is always raised afterwards.
	 */
	public static void boundary(MobBattleView v, String event, boolean enemy){if(event.equals("turn_start"))if(enemy)v.enemySpent=0; else v.spent=0; if(event.equals("turn_end"))for(var u:List.copyOf(enemy?v.enemies:v.allies))if(!u.locked){if(u.rupture>0){MobBattleEffects.damage(v,u,u.rupture,u.uid,-1,enemy); u.rupture=0;} if(u.timer>0&&--u.timer==0)MobAuthoredEffects.event(v,"timer_expired",u,enemy);} MobAuthoredEffects.event(v,event,null,enemy);}
	/**
	 * Board, hand and deck are all scanned, and hand or deck is left out when absent. Every card
	 * with an evolve target is transformed before round_start is raised.
	 */
	public static void roundStart(MobBattleView v, boolean enemy){var cards=new ArrayList<>(enemy?v.enemies:v.allies); var hand=MobAdvancedOperations.hand(v,enemy); var deck=MobAdvancedOperations.deck(v,enemy); if(hand!=null)cards.addAll(v.zones.state(v,hand)); if(deck!=null)cards.addAll(v.zones.state(v,deck)); for(var u:cards){var e=v.card(u).authored().advanced.evolve; if(e>=0)MobAdvancedOperations.transform(v,u,e);} boundary(v,"round_start",enemy);}
	/**
	 * For our side, an empty startingDeck falls back to deckList.
	 */
	public static List<Integer> starting(MobBattleView v, boolean enemy){return enemy?v.startingEnemyDeck:v.startingDeck.isEmpty()?v.deckList:v.startingDeck;}
	public static int condition(MobBattleView v, MobAuthoredCard.Condition c, Unit actor, Unit u, boolean enemy, int eventCard){
		var own=enemy?v.enemies:v.allies; var other=enemy?v.allies:v.enemies; var start=starting(v,enemy);
		// Yes or no kinds return 1 or 0, and unknown kinds return 0. Here are some worked results:
		// singleton with ids [3,3,5] gives 0; dominance is also 1 on a tie, provided our side has
		// a unit; sabbath with powers 5,3,2,1 gives 10. not_starting checks the unit's generated
		// flag, or with no unit, whether eventCard is missing from the starting list.
		return switch(c.kind){case "hand_size"->enemy?v.authoredEnemyHand==null?v.enemyHand:v.authoredEnemyHand.size():v.hand.size(); case "deck_size"->{var d=enemy?v.authoredEnemyDeck:v.authoredDeck; yield d==null?enemy?v.enemyDeckLeft:v.deckLeft:d.size();} case "devotion"->!start.isEmpty()&&start.stream().noneMatch(id->v.card(id).faction()==4)?1:0; case "singleton"->!start.isEmpty()&&new HashSet<>(start).size()==start.size()?1:0; case "starting_units"->(int)start.stream().filter(id->v.card(id).unit()).count(); case "starting_tag"->(int)start.stream().filter(id->v.card(id).mechanics().tags().contains(c.tag)).count(); case "starting_max_cost"->start.stream().mapToInt(id->v.card(id).provision()).max().orElse(0); case "dominance"->own.stream().filter(a->v.card(a).unit()).mapToInt(a->a.power).max().orElse(0)>=other.stream().filter(a->v.card(a).unit()).mapToInt(a->a.power).max().orElse(0)&&own.stream().anyMatch(a->v.card(a).unit())?1:0; case "sabbath"->own.stream().filter(a->v.card(a).unit()).map(a->a.power).sorted(Comparator.reverseOrder()).limit(3).mapToInt(Integer::intValue).sum(); case "boosted"->u!=null&&u.power>v.card(u).power()?1:0; case "exposed"->u!=null&&u.armor==0?1:0; case "counter"->u==null?0:u.counter; case "timer"->u==null?0:u.timer; case "chapter"->u==null?0:u.chapter; case "spent"->enemy?v.enemySpent:v.spent; case "not_starting"-> u!=null?u.generated?1:0:eventCard>=0&&!start.contains(eventCard)?1:0; default->0;};
	}
	private MobAdvancedRules(){}
}
