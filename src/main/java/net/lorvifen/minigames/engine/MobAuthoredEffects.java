/*
 * Runs the rules that cards author for themselves. Game events, card plays and unit orders find
 * each matching rule, check that it is enabled, under its limits and affordable, and gather its
 * legal targets. The rule then either applies its operations at once or waits in the view as a
 * pending request for the player to pick targets. Pending requests, the overflow queue, per-turn
 * and per-match use counters, nesting depth and the operation budget all live on MobBattleView.
 * Calls flow event/played/order → schedule → execute → apply, while resolve takes player picks and
 * next promotes queued requests.
 */
package net.lorvifen.minigames.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.lorvifen.minigames.model.MobAuthoredCard;
import net.lorvifen.minigames.model.MobCards;

public final class MobAuthoredEffects {
    /**
     * A card counts as having an order when its order field is anything but "none", or when its
     * authored data flags a custom order.
     */
    public static boolean hasOrder(MobCards.Card c){ return !c.order().equals("none") || c.authored().customOrder(); }
    private static List<MobBattleView.Unit> board(MobBattleView v,boolean enemy){ return enemy?v.enemies:v.allies; }
    /**
     * Looks up a uid across both boards, both graveyards, hand states and every zone, taking the
     * first match, so units that have left play can still act as sources or events; returns null
     * if none is found.
     */
    private static MobBattleView.Unit unit(MobBattleView v,int uid){
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(v.allies,v.enemies,v.graveyard,v.enemyGraveyard,v.handStates).flatMap(List::stream),v.zones.all().stream())
        .filter(u->u.uid==uid).findFirst().orElse(null);
    }
    /**
     * The definition stored on the request wins. Otherwise the rule is re-read by index from the
     * live actor's card, or from the source card when the actor is gone; an unknown card or an
     * out-of-range index yields null.
     */
    private static MobAuthoredCard.Rule rule(MobBattleView v,MobBattleView.Pending p){
        if(p.authoredDefinition!=null)return p.authoredDefinition;
        if(!v.catalog().contains(p.sourceCard)||p.authoredRule<0)return null;
        MobBattleView.Unit actor=unit(v,p.source); var rules=(actor==null?v.card(p.sourceCard):v.card(actor)).authored().rules;
        return p.authoredRule<rules.size()?rules.get(p.authoredRule):null;
    }
    /**
     * The per-match counter key leaves out the source uid, so every copy of a card on one side
     * shares the rule's match limit.
     */
    private static String matchKey(MobBattleView.Pending p){ return p.enemy+":"+p.sourceCard+":"+p.authoredRule; }
    /**
     * The per-turn key adds the source uid, so each unit has its own turn limit.
     */
    private static String turnKey(MobBattleView.Pending p){ return matchKey(p)+":"+p.source; }
    /**
     * Tells whether a rule may fire now; targets, schedule, next, resolve and execute all re-check
     * it because state can change between steps.
     */
    private static boolean ready(MobBattleView v,MobBattleView.Pending p,MobAuthoredCard.Rule r){
        if(r==null||!r.enabled||(r.matchLimit>0&&v.authoredMatches.getOrDefault(matchKey(p),0)>=r.matchLimit))return false;
        MobBattleView.Unit u=unit(v,p.source);
        // Unit cards need positive power to act, except on their own "destroyed" or "discarded"
        // rules, which fire after death.
        if(u!=null&&(u.token||u.locked||v.card(p.sourceCard).unit()&&!java.util.Set.of("destroyed","discarded").contains(r.event)&&u.power<=0))return false;
        // Each counter holds {turnSerial, uses}; a counter left from an earlier turn does not
        // block.
        var used=v.authoredTurns.get(turnKey(p)); if(used!=null&&used[0]==v.turnSerial&&used[1]>=r.turnLimit)return false;
        int supplies=MobBattleSynergies.supplies(v,p.enemy);
        // Order rules also pay the card's "fee" mechanic, and supplies must cover that fee plus
        // any supplies cost.
        int fee=r.event.equals("order")?v.card(p.sourceCard).mechanics().amount("fee"):0;
        if(supplies<fee+(r.cost.equals("supplies")?r.costAmount:0))return false;
        // Insanity can be paid from supplies left after the fee, or else from the actor's power,
        // which must stay above zero. With supplies 5, fee 2 and cost 4, 3 is short, so the actor
        // needs power of at least 5.
        if(r.cost.equals("insanity")&&supplies-fee<r.costAmount&&(u==null||u.power<=r.costAmount))return false;
        // An armor cost needs a live actor holding at least that much armor.
        return !r.cost.equals("armor")||u!=null&&u.armor>=r.costAmount;
    }
    /**
     * Builds a request for rule index of the actor's card, or of the bare card id when there is no
     * actor; remaining starts at the rule's target count.
     */
    private static MobBattleView.Pending pending(MobBattleView v,MobBattleView.Unit actor,int card,int index,boolean enemy,
    MobBattleView.Unit event,int eventCard){
        MobAuthoredCard.Rule r=(actor==null?v.card(card):v.card(actor)).authored().rules.get(index);
        MobBattleView.Pending p=new MobBattleView.Pending("authored",r.target.side.equals("enemy")?"enemy":
        r.target.side.equals("grave")?"grave":"ally",1,actor==null?-1:actor.uid,actor==null?0:actor.row,enemy);
        p.sourceCard=card; p.authoredRule=index; p.authoredDefinition=r; p.eventUid=event==null?-1:event.uid;
        p.eventCard=eventCard; p.remaining=r.target.count; return p;
    }
    /**
     * Schedules a given rule object directly for an actor that must not be null.
     */
    public static void trigger(MobBattleView v,MobBattleView.Unit actor,MobAuthoredCard.Rule r,boolean enemy,
    MobBattleView.Unit event,int eventCard,int index){
        MobBattleView.Pending p=new MobBattleView.Pending("authored",r.target.side.equals("enemy")?"enemy":"ally",1,
        actor.uid,actor.row,enemy); p.sourceCard=actor.card; p.authoredRule=index; p.authoredDefinition=r; p.eventUid=event==null?-1:event.uid;
        p.eventCard=eventCard; p.remaining=r.target.count; schedule(v,p);
    }
    public static boolean orderReady(MobBattleView v,MobBattleView.Unit u){
        // A unit may order only with orders left, no cooldown, and zeal from its card or itself or
        // a deploy before this turn. It must also have at least one ready order rule with a
        // target.
        if(u.token||u.locked||u.orders<=0||u.cooldown>0||!(v.card(u).zeal()||u.zeal||u.deployedTurn<v.turnSerial))return false;
        var rules=v.card(u).authored().rules;
        for(int i=0;i<rules.size();i++)if(rules.get(i).event.equals("order")){
            var p=pending(v,u,u.card,i,v.enemies.contains(u),null,-1);
            if(ready(v,p,rules.get(i))&&!targets(v,p).isEmpty())return true;
        }
        return false;
    }
    /**
     * Refused while a request is pending; only the first ready order rule with targets is
     * scheduled.
     */
    public static boolean order(MobBattleView v,boolean enemy,int uid){
        if(v.pending!=null)return false; var u=board(v,enemy).stream().filter(a->a.uid==uid).findFirst().orElse(null);
        if(u==null||!orderReady(v,u))return false; var rules=v.card(u).authored().rules;
        for(int i=0;i<rules.size();i++)if(rules.get(i).event.equals("order")){
            var p=pending(v,u,u.card,i,enemy,null,-1);
            if(ready(v,p,rules.get(i))&&!targets(v,p).isEmpty()){schedule(v,p);return true;}
        }
        return false;
    }
    public static void played(MobBattleView v,MobCards.Card card,MobBattleView.Unit actor,boolean enemy){
        var rules=card.authored().rules;
        // Deploy rules fire for every card except those whose advanced kind is "trap"; next then
        // promotes anything queued.
        for(int i=0;i<rules.size();i++)if(rules.get(i).event.equals("deploy")&&!card.authored().advanced.kind.equals("trap"))schedule(v,pending(v,actor,card.id(),i,enemy,actor,card.id()));
        if(card.unit())event(v,"ally_played",actor,enemy,card.id()); else event(v,"special_played",actor,enemy,card.id()); next(v);
    }
    public static void event(MobBattleView v,String event,MobBattleView.Unit subject,boolean enemy){
        event(v,event,subject,enemy,subject==null?-1:subject.card);
    }
    private static void event(MobBattleView v,String event,MobBattleView.Unit subject,boolean enemy,int eventCard){
        // Caps event recursion, since operations can raise further events.
        if(v.authoredDepth>=24)return;
        var sources=new ArrayList<MobBattleView.Unit>(); sources.addAll(v.allies); sources.addAll(v.enemies);
        // A destroyed or discarded unit may already be off the board, so it is added back to let
        // its own death rules run.
        if(java.util.Set.of("destroyed","discarded").contains(event)&&subject!=null&&!sources.contains(subject))sources.add(subject);
        if(java.util.Set.of("game_start","round_start").contains(event)){
            var hand=MobAdvancedOperations.hand(v,enemy); var deck=MobAdvancedOperations.deck(v,enemy);
            if(hand!=null)sources.addAll(v.zones.state(v,hand)); if(deck!=null)sources.addAll(v.zones.state(v,deck));
        }
        // Iterates a copy because scheduling can add or remove board units.
        for(var actor:List.copyOf(sources)){
            if(actor.token||actor.locked||actor.hidden)continue;
            // side is true when the actor belongs to the enemy side: it is on the enemy board, it
            // is the subject of an enemy event, or it sits in hand or deck during an enemy start
            // event.
            boolean side=v.enemies.contains(actor)||actor==subject&&enemy||java.util.Set.of("game_start","round_start").contains(event)&&!v.allies.contains(actor)&&!v.enemies.contains(actor)&&enemy;
            List<MobAuthoredCard.Rule> rules=v.card(actor).authored().rules;
            for(int i=0;i<rules.size();i++){
                String e=rules.get(i).event;
                // side==enemy means the actor shares the event's side, so it matches "ally_*"
                // rules, and other actors match "enemy_*" ones. If an enemy unit dies, an allied
                // actor has side false and matches "enemy_destroyed". Own-unit events such as
                // "damaged" or "counter_zero" match only the subject itself.
                boolean match=event.equals("destroyed")?e.equals("destroyed")&&actor==subject||actor!=subject&&e.equals(side==enemy?"ally_destroyed":"enemy_destroyed")
                :event.equals("moved")?e.equals(side==enemy?"ally_moved":"enemy_moved")
                :event.equals("healed")?side==enemy&&e.equals("ally_healed")
                :event.equals("order_used")?e.equals(side==enemy?"ally_order":"enemy_order")
                :event.equals("cooldown_reduced")?e.equals(side==enemy?"ally_cooldown_reduced":"enemy_cooldown_reduced")
                :event.equals("damaged")?actor==subject&&e.equals("damaged")||actor!=subject&&e.equals(side==enemy?"ally_damaged":"enemy_damaged")
                :event.equals("status")?e.equals(side==enemy?"ally_status":"enemy_status")
                :event.equals("ally_played")?e.equals(side==enemy?"ally_played":"enemy_played")
                :event.equals("special_played")?e.equals(side==enemy?"special_played":"enemy_special_played")
                :java.util.Set.of("counter_zero","timer_expired","deathblow").contains(event)?actor==subject&&e.equals(event):side==enemy&&e.equals(event);
                if(match)schedule(v,pending(v,actor,actor.card,i,side,subject,eventCard));
            }
        } MobAdvancedRules.event(v,event,subject,enemy,eventCard);
    }
    /**
     * Drops the request if it cannot fire; otherwise it asks, waits, or runs it now.
     */
    private static void schedule(MobBattleView v,MobBattleView.Pending p){
        var r=rule(v,p); if(!ready(v,p,r)||targets(v,p).isEmpty())return;
        // An optional rule first offers a "tribute" choice; once p.accepted is set, resume comes
        // back here and goes past this step. Forecast runs skip the prompt.
        if(r.optional&&!p.accepted&&!v.forecast){ var c=new MobBattleView.Choice(); c.kind="tribute"; c.enemy=p.enemy; c.request=p; MobCardChoices.offer(v,c); return; }
        // Chosen targets become the single pending request; further requests wait in a queue
        // capped at 48 and are dropped beyond that. Only hand, deck and grave sides open a choice
        // list at once.
        if(r.target.selection.equals("choose")&&!r.target.side.equals("self")&&!r.target.side.equals("event")){
            if(v.pending==null){v.pending=p; if(java.util.Set.of("hand","deck","grave","enemy_grave").contains(r.target.side))offerTargets(v,p);} else if(v.authoredQueue.size()<48)v.authoredQueue.add(p);
        } else {
            var selected=targets(v,p);
            // The seed comes from turn, card, source and cue sequence, so the same state always
            // shuffles the same way.
            if(r.target.selection.equals("random")){selected=new ArrayList<>(selected); Collections.shuffle(selected,new Random(Objects.hash(v.turnSerial,p.sourceCard,p.source,v.cueSequence)));}
            else if(java.util.Set.of("highest","lowest").contains(r.target.selection)){
                // Highest negates power and ties go to the lower uid. With count 2 and powers 5,
                // 9, 9 on uids 3, 7, 4, the picks are uid 4 and then uid 7.
                selected=new ArrayList<>(selected); selected.sort(Comparator.comparingInt((MobBattleView.Unit u)->u.power*(r.target.selection.equals("highest")?-1:1)).thenComparingInt(u->u.uid));
            }
            // "all" takes at most 18 targets; other modes take the target count.
            execute(v,p,selected.subList(0,Math.min(r.target.selection.equals("all")?18:r.target.count,selected.size())));
        }
    }
    /**
     * Runs every check again, so a request that went stale while waiting is dropped.
     */
    public static void resume(MobBattleView v,MobBattleView.Pending p){schedule(v,p);}
    /**
     * Lists candidate cards and uids side by side; an empty list offers nothing.
     */
    public static void offerTargets(MobBattleView v,MobBattleView.Pending p){
        var c=new MobBattleView.Choice(); c.kind="target"; c.enemy=p.enemy; c.source=p.source; c.request=p;
        for(var u:targets(v,p)){c.cards.add(u.card); c.uids.add(u.uid);} if(!c.cards.isEmpty())MobCardChoices.offer(v,c);
    }
    public static void next(MobBattleView v){
        // Drop a pending request that no longer has any legal target, together with its open choice.
        if(v.pending!=null&&MobBattleEffects.targets(v,v.pending).isEmpty()){
            if(v.choice!=null&&v.choice.request==v.pending)v.choice=null; v.pending=null;
        }
        // Takes requests first-in first-out, dropping those that are no longer ready or have no
        // targets, until one becomes pending.
        while(v.pending==null&&!v.authoredQueue.isEmpty()){
            var p=v.authoredQueue.remove(0); var r=rule(v,p);
            if(ready(v,p,r)&&!targets(v,p).isEmpty()){v.pending=p; if(java.util.Set.of("hand","deck","grave","enemy_grave").contains(r.target.side))offerTargets(v,p);}
        }
    }
    /**
     * Legal targets for a request, or an empty list when its rule is not ready.
     */
    public static List<MobBattleView.Unit> targets(MobBattleView v,MobBattleView.Pending p){
        var r=rule(v,p); if(!ready(v,p,r))return List.of(); var t=r.target; var actor=unit(v,p.source); var event=unit(v,p.eventUid);
        List<MobBattleView.Unit> pool=switch(t.side){
            case "self"->actor==null?List.of():List.of(actor);case "event"->event==null?List.of():List.of(event);
            case "enemy"->board(v,!p.enemy);case "grave"->p.enemy?v.enemyGraveyard:v.graveyard;
            // An "enemy_" prefix flips the side; a missing zone gives no targets.
            case "enemy_grave"->p.enemy?v.graveyard:v.enemyGraveyard;case "hand","deck","enemy_hand","enemy_deck"->{
                boolean side=t.side.startsWith("enemy")?!p.enemy:p.enemy;
                List<Integer> zone=t.side.endsWith("hand")?side?v.authoredEnemyHand:v.hand:side?v.authoredEnemyDeck:v.authoredDeck;
                yield zone==null?List.of():v.zones.state(v,zone);
            } default->board(v,p.enemy);};
        // Living defenders on the opposing board screen their rows.
        List<MobBattleView.Unit> defenders=board(v,!p.enemy).stream().filter(u->u.power>0&&u.defender).toList();
        // Filters apply in order: opening tactics and already chosen uids are dropped, and the
        // source is excluded unless the side is self or event or includeSelf is set. Grave picks
        // skip tokens and doomed units. Then come the advanced targeting rule, the token, gold,
        // max power, wounded and tag filters, and the area relative to the actor, which is skipped
        // with no actor.
        return pool.stream().filter(u->!u.openingTactic).filter(u->!p.chosen.contains(u.uid)).filter(u->t.side.equals("self")||t.side.equals("event")||t.includeSelf||u.uid!=p.source).filter(u->!t.side.endsWith("grave")||!u.token&&!u.doomed).filter(u->java.util.Set.of("self","event").contains(t.side)||MobAdvancedRules.target(v,u,t.kind,t.side.equals("enemy")&&t.selection.equals("choose"))).filter(u->t.includeTokens||!u.token).filter(u->!t.bronzeOnly||!v.card(u).gold()).filter(u->t.maxPower<=0||u.power<=t.maxPower).filter(u->!t.woundedOnly||u.power<v.card(u).power()).filter(u->t.tag.isEmpty()||v.card(u).mechanics().tags().contains(t.tag)).filter(u->actor==null||switch(t.area){
            case "row"->u.row==actor.row;case "column"->u.slot==actor.slot;case "adjacent"->u.row==actor.row&&Math.abs(u.slot-actor.slot)==1;
            // Unless it hits "all", an enemy-side rule may hit only defenders, or units in rows
            // with no living defender. A defender with power 3 in row 1 shields row 1's other
            // units but not those in row 0.
            case "near_column"->Math.abs(u.slot-actor.slot)<=1;default->true;}).filter(u->!t.side.equals("enemy")||r.target.selection.equals("all")||u.defender||defenders.stream().noneMatch(d->d.row==u.row)).filter(u->conditions(v,r,actor,event,u,p.enemy,p.eventCard)).toList();
    }
    /**
     * Checks the rule's conditions against the actor, the event unit or the target. With no
     * conditions it passes.
     */
    private static boolean conditions(MobBattleView v,MobAuthoredCard.Rule r,MobBattleView.Unit actor,MobBattleView.Unit event,MobBattleView.Unit target,
    boolean enemy,int eventCard){
        if(r.conditions.isEmpty())return true;
        // In "any" mode the first passing condition decides; otherwise the first failing one does.
        // "any" with nothing passing returns false.
        boolean any=r.conditionMode.equals("any");
        for(var c:r.conditions){
            var u=c.subject.equals("self")?actor:c.subject.equals("event")?event:target;
            int x=switch(c.kind){case "supplies"->MobBattleSynergies.supplies(v,enemy);case "round"->v.round;
                case "allies"->(int)board(v,enemy).stream().filter(a->!a.openingTactic).count();
                case "enemies"->(int)board(v,!enemy).stream().filter(a->!a.openingTactic).count();
                case "armor"->u==null?0:u.armor;case "power"->u==null?0:u.power;case "base_power"->u==null?0:v.card(u).power();case "row"->u==null?0:u.row;
                case "wounded"->u!=null&&u.power<v.card(u).power()?1:0;case "shield"->u!=null&&u.shield?1:0;case "locked"->u!=null&&u.locked?1:0;
                case "spying"->u!=null&&u.spying?1:0;case "bleeding"->u==null?0:u.bleeding;case "vitality"->u==null?0:u.vitality;case "alive"->u!=null&&u.power>0?1:0;
                case "tag"->(u!=null&&v.card(u).mechanics().tags().contains(c.tag)||u==null&&c.subject.equals("event")&&v.catalog().contains(eventCard)&&v.card(eventCard).mechanics().tags().contains(c.tag))?1:0;
                case "adjacent_armored"->actor==null?0:(int)board(v,enemy).stream().filter(a->a.row==actor.row&&Math.abs(a.slot-actor.slot)==1&&a.armor>0).count();
                default->MobAdvancedRules.condition(v,c,actor,u,enemy,eventCard);};
            // The default compare is "at least": power of 4 with "le" 3 fails.
            boolean pass=switch(c.compare){case "le"->x<=c.amount;case "eq"->x==c.amount;case "ne"->x!=c.amount;default->x>=c.amount;};
            if(any&&pass)return true; if(!any&&!pass)return false;
        }
        return !any;
    }
    /**
     * Takes one player pick for the pending request and returns whether the pick was accepted.
     */
    public static boolean resolve(MobBattleView v,int uid){
        var p=v.pending; if(p==null||p.authoredRule<0)return false; var r=rule(v,p);
        var target=targets(v,p).stream().filter(u->u.uid==uid).findFirst().orElse(null);
        // The uid must still be a legal target; it is recorded so targets excludes it on later
        // picks.
        if(target==null||!ready(v,p,r))return false; p.chosen.add(uid); p.remaining--;
        // The request stays pending while picks remain and targets still exist.
        if(p.remaining>0&&!targets(v,p).isEmpty())return true;
        // Units that vanished meanwhile are dropped. pending is cleared before execute so effects
        // can raise a new request, and next then promotes queued work.
        var chosen=p.chosen.stream().map(id->unit(v,id)).filter(Objects::nonNull).toList(); v.pending=null; execute(v,p,chosen); next(v); return true;
    }
    /**
     * Pays costs, updates counters, then runs each operation on each target.
     */
    private static void execute(MobBattleView v,MobBattleView.Pending p,List<MobBattleView.Unit> targets){
        var r=rule(v,p); if(targets.isEmpty()||!ready(v,p,r))return;
        // The budget of 512 operations is reset only at the outermost call and shared by every
        // nested rule.
        if(v.authoredDepth==0)v.authoredBudget=512; if(v.authoredBudget<=0)return;
        var actor=unit(v,p.source); var event=unit(v,p.eventUid); int fee=r.event.equals("order")?v.card(p.sourceCard).mechanics().amount("fee"):0;
        if(r.cost.equals("armor"))actor.armor-=r.costAmount;
        MobBattleSynergies.supply(v,p.enemy,-fee-(r.cost.equals("supplies")?r.costAmount:0));
        // Insanity comes out of supplies if enough remain, otherwise as damage to the actor.
        if(r.cost.equals("insanity"))if(MobBattleSynergies.supplies(v,p.enemy)>=r.costAmount)MobBattleSynergies.supply(v,p.enemy,-r.costAmount); else MobBattleEffects.damage(v,actor,r.costAmount,actor.uid,-1,p.enemy);
        // A counter from an earlier turn is reset before counting this use.
        var count=v.authoredTurns.computeIfAbsent(turnKey(p),k->new int[]{v.turnSerial,0}); if(count[0]!=v.turnSerial){count[0]=v.turnSerial;count[1]=0;} count[1]++; v.authoredMatches.merge(matchKey(p),1,Integer::sum);
        if(r.event.equals("order")&&actor!=null){actor.orders--;actor.patience=0;actor.cooldown=r.cooldown;v.actionTaken=true;v.cue("order",actor,0,actor.uid,actor.card,p.enemy);}
        // Depth rises around the operations so nested events see the 24-level cap, and finally
        // restores it even if an operation throws.
        v.authoredDepth++; try{
            outer:
            for(var target:List.copyOf(targets)){
                // previous records whether the last operation changed anything, and killed whether
                // it took its unit's power from positive to zero or less.
                boolean previous=true,killed=false;
                for(var o:r.operations){
                    if(--v.authoredBudget<0)break outer; var u=o.subject.equals("self")?actor:o.subject.equals("event")?event:target;
                    // A skipped operation counts as having had no effect, so a later "previous"
                    // operation is skipped too.
                    if(u==null||o.when.equals("previous")&&!previous||o.when.equals("alive")&&u.power<=0||o.when.equals("deathblow")&&!killed){previous=false;continue;}
                    // A deathblow operation does not reset killed, so consecutive deathblow steps
                    // all follow the same kill.
                    int before=u.power; previous=apply(v,p,o,u); if(!o.when.equals("deathblow"))killed=before>0&&u.power<=0;
                }
            }
            if(r.event.equals("order")&&actor!=null)event(v,"order_used",actor,p.enemy);
            MobBattleEffects.collectDead(v);
        }finally{v.authoredDepth--;}
    }
    /**
     * Returns whether the operation changed anything, which drives the "previous" check.
     */
    private static boolean apply(MobBattleView v,MobBattleView.Pending p,MobAuthoredCard.Operation o,MobBattleView.Unit target){
        // Advanced operations take precedence whenever they return a result.
        var advanced=MobAdvancedOperations.apply(v,p,o,target); if(advanced!=null)return advanced;
        var own=board(v,p.enemy); int before=stamp(target);
        switch(o.effect){
            // Success is judged by whether the supply total actually changed.
            case "provision"->{int old=MobBattleSynergies.supplies(v,p.enemy);MobBattleSynergies.supply(v,p.enemy,o.amount);return old!=MobBattleSynergies.supplies(v,p.enemy);}
            case "draw"->{var deck=p.enemy?v.authoredEnemyDeck:v.authoredDeck;var hand=p.enemy?v.authoredEnemyHand:v.hand;if(deck==null||hand==null)return false;
                // Draws from the front of the deck until the amount is reached, the deck is empty,
                // or the hand holds 10.
                int old=hand.size();for(int i=0;i<o.amount&&!deck.isEmpty()&&hand.size()<10;i++)v.zones.move(v,deck,0,hand);return hand.size()>old;}
            case "summon","resurrect","copy","mobilize"->{
                // Places into the nearest free slot in the target's row, starting from slot 4 for
                // units without a slot.
                int id=o.card,row=target.row,slot=MobBattlePlacement.nearest(own,row,target.slot<0?4:target.slot); if(slot<0)return false;
                // amount, when positive, caps base power for resurrect, current power for copy,
                // and provision for the first non-gold deck unit found by mobilize.
                if(o.effect.equals("resurrect")){var grave=p.enemy?v.enemyGraveyard:v.graveyard;if(!grave.contains(target)||target.token||target.doomed||o.amount>0&&v.card(target).power()>o.amount)return false;id=target.card;}
                else if(o.effect.equals("copy")){if(target.token||v.card(target).gold()||o.amount>0&&target.power>o.amount)return false;id=target.card;}
                else if(o.effect.equals("mobilize")){var deck=p.enemy?v.authoredEnemyDeck:v.authoredDeck;if(deck==null)return false;int at=-1;for(int i=0;i<deck.size();i++){var c=v.card(deck.get(i));if(c.unit()&&!c.gold()&&c.provision()<=o.amount){at=i;break;}}if(at<0)return false;id=deck.get(at);}
                if(!v.catalog().contains(id)||!v.card(id).unit()||v.unavailableCards.contains(id))return false;
                if(o.effect.equals("resurrect"))(p.enemy?v.enemyGraveyard:v.graveyard).remove(target);
                // A positive amount sets a summon's power. Every new unit except a mobilized one
                // is marked doomed.
                var made=o.effect.equals("resurrect")?MobCardZones.revive(v,target,row):o.effect.equals("mobilize")?v.zones.take(v,p.enemy?v.authoredEnemyDeck:v.authoredDeck,(p.enemy?v.authoredEnemyDeck:v.authoredDeck).indexOf(id)):MobBattleActions.create(v,id,row,!o.effect.equals("resurrect"),o.effect.equals("summon")&&o.amount>0?o.amount:v.card(id).power()); made.row=row;made.slot=slot;made.deployedTurn=v.turnSerial;MobAdvancedRules.enter(v,made);made.doomed=!o.effect.equals("mobilize");own.add(made);v.cue(o.effect.equals("resurrect")?"resurrect":"summon",made,made.power,p.source,p.sourceCard,p.enemy);return true;}
            // Generic effects report success when the unit's stamp differs after the call.
            default->{MobBattleEffects.apply(v,target,o.effect,o.amount,p.source,p.sourceCard,p.enemy);return before!=stamp(target);}
        }
    }
    /**
     * Hashes the unit's visible combat state so a before/after comparison can detect change.
     */
    private static int stamp(MobBattleView.Unit u){return Objects.hash(u.power,u.armor,u.shield,u.poison,u.bleeding,u.vitality,u.locked,u.doomed,u.defender,u.marked,u.bounty,u.spying,u.row,u.slot,u.orders,u.cooldown);}
    private MobAuthoredEffects(){}
}
