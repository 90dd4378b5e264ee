/*
 * Decides every move for the computer side of a card battle: which card to mulligan, where to play
 * a card, which target an effect hits, whether to fire a unit order or the leader, and when to
 * pass. Each decision scores candidates with targetValue or with MobBattleForecast board values,
 * and picks the best; "easy" mostly picks at random. choose simulates each legal placement on a
 * copied board, ends the turn, and compares forecast values. On "hard" it also looks one turn
 * further ahead. The units in v.enemies are the ones this code orders and plays for, and v.allies
 * are the opposing side.
 */
package net.lorvifen.minigames.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobLeaders;

public final class MobBattleAi {
  /**
   * A planned play: the hand index of the card, the row (0 or 1) and the slot.
   */
  public record Choice(int index, int row, int slot) {
    /**
     * Slot 4 is the centre slot that legal also starts from before clamping.
     */
    public Choice(int index, int row) { this(index,row,4); }
  }

  private MobBattleAi() {}

  /**
   * Returns the hand index of the lowest-valued card not yet replaced, or -1 to keep the hand.
   */
  public static int mulliganIndex(List<Integer> hand, Set<Integer> replaced, MobBattleView v, String difficulty, Random random) {
    ArrayList<Integer> choices = new ArrayList<>();
    for (int i = 0; i < hand.size(); i++) if (!replaced.contains(i)) choices.add(i);
    if (choices.isEmpty()) return -1;
    // Easy swaps a random unreplaced card even if the whole hand is strong.
    if (difficulty.equals("easy")) return choices.get(random.nextInt(choices.size()));
    int best = -1; double worst = Double.MAX_VALUE;
    for (int i : choices) {
      MobCards.Card c = v.card(hand.get(i)); double value = c.power();
      if (Set.of("engine","thrive","harmony","barricade").contains(c.effect())) value += 4;
      if (!c.unit()) value += c.amount() + 1;
      if (c.effect().equals("muster") && Collections.frequency(hand,c.id())>1) value -= 3;
      if (c.effect().equals("veteran")) value += (v.round - 1) * c.amount();
      if (c.effect().equals("resurrect") && v.enemyGraveyard.isEmpty()) value = -3;
      if (c.effect().equals("purify") || c.effect().equals("move")) value = 1;
      if (c.mechanics().has("profit")||c.mechanics().has("caravan")) value += 2.5;
      if (c.mechanics().has("symbiosis") && hand.stream().anyMatch(id -> v.card(id).mechanics().tags().contains("nature"))) value += 2;
      if (c.mechanics().has("fee") && hand.stream().noneMatch(id -> v.card(id).mechanics().has("profit")||v.card(id).mechanics().has("caravan"))) value -= 2;
      if (c.mechanics().has("spellcraft")||c.mechanics().has("weatherwise")||c.mechanics().has("rime")) value += 3;
      if (MobBattleResearch.seek(c.effect())) value += 4;
      if (c.gold()) value += 3;
      if (value < worst) { worst = value; best = i; }
    }
    // A plain power-5 unit scores 5 and is swapped; a gold power-5 unit scores 8 and is kept.
    return worst < 7 ? best : -1;
  }

  public static int target(MobBattleView v, MobBattleView.Pending p, Random random, boolean easy) {
    List<MobBattleView.Unit> choices = MobBattleEffects.targets(v,p);
    if (choices.isEmpty()) return -1;
    if (easy) return choices.get(random.nextInt(choices.size())).uid;
    // armor_burst adds up to 3 of the source unit's armor; amount 2 with source armor 5 gives 4.
    int actual = p.effect.equals("armor_burst") ? p.amount + (p.enemy?v.enemies:v.allies).stream().filter(u -> u.uid==p.source).mapToInt(u -> Math.min(3,u.armor)).findFirst().orElse(0) : p.amount;
    return choices.stream().max(Comparator.comparingDouble(u -> targetValue(v,u,p.effect,actual))).orElseThrow().uid;
  }

  /**
   * Estimates how much applying effect with amount to unit u gains the side using it; higher means
   * a better target.
   */
  static double targetValue(MobBattleView v, MobBattleView.Unit u, String effect, int amount) {
    MobCards.Card c = v.card(u.card); double engine = MobBattleForecast.engine(v,u) * 2;
    double order = !u.locked && u.orders>0 ? Math.max(1,c.orderAmount()) : 0;
    // Compound effects are split into a main part m and a side part s, which are valued separately
    // and summed.
    String m = switch(effect){case "bulwark","fortify","rally"->"boost"; case "renew"->"heal"; case "blessing"->"purify"; case "barrage","seal","rift"->"damage"; default->null;};
    if (m!=null) {
      String s=switch(effect){case "bulwark"->"shield"; case "fortify"->"armor"; case "renew"->"vitality"; case "blessing"->"boost"; case "rally","rift"->"move"; case "barrage"->"bleeding"; default->"lock";};
      // Only the side part gets a fixed amount: fortify's armor uses 3, blessing's boost reuses
      // amount, and the other side parts use 1.
      return targetValue(v,u,m,amount)+targetValue(v,u,s,effect.equals("fortify")?3:effect.equals("blessing")?amount:1);
    }
    if (effect.equals("bounty_strike")) return targetValue(v,u,"damage",amount)+targetValue(v,u,"bounty",1);
    // Pierce ignores armor by adding it back to the damage, unless a shield would block the hit
    // anyway.
    if (effect.equals("pierce")) return targetValue(v,u,"damage",amount+(u.shield?0:u.armor));
    if (effect.equals("splash")||effect.equals("chain")||effect.equals("column_damage")) {
      // Chain loses one per hop but never drops below 1, so amount 3 hitting four units deals 3,
      // 2, 1, 1.
      double value=0; int hop=0; for (MobBattleView.Unit t:MobAreaEffects.targets(v,u,effect)) value += targetValue(v,t,"damage",effect.equals("chain")?Math.max(1,amount-hop++):amount); return value;
    }
    return switch(effect) {
      // Shields stop all damage. For power 4, armor 1 and amount 6, dealt is min(4,5)=4, which
      // kills, adding engine and order worth minus any deathwish payback, plus 1×0.18 for armor
      // struck.
      case "damage","drain","armor_burst" -> {int dealt=u.shield?0:Math.min(u.power,Math.max(0,amount-u.armor)); double kill=dealt>=u.power?engine+order-(!u.locked&&c.effect().equals("deathwish")?c.amount():0):0; yield dealt*(effect.equals("drain")?2:1)+kill+(u.shield?.25:Math.min(amount,u.armor)*.18);}
      case "lock" -> u.locked?0:engine+order; case "shield" -> u.shield?0:u.poison>0?.2:1.4;
      case "seize" -> u.power*2+engine+order; case "copy" -> c.power(); case "heal" -> Math.min(amount,Math.max(0,c.power()-u.power));
      case "poison" -> u.poison>0?u.power+engine+order:u.power*.4; case "reset" -> Math.max(0,u.power-c.power());
      case "banish" -> u.power+engine+order; case "consume" -> (!u.locked&&c.effect().equals("deathwish")?c.amount():0)+(u.poison>0?u.power*.4:0)-engine-order;
      case "purify" -> (u.locked?Math.max(2,c.amount()*2+u.orders):0)+u.poison*(u.power*.5+3)+Math.min(3,u.bleeding)-Math.min(3,u.vitality)+(u.doomed?2:0)-(u.shield?1.5:0);
      case "armor" -> amount*.25+(!u.locked&&c.effect().equals("barricade")&&u.armor==0?c.amount()*2:0);
      case "seed" -> 3.0; case "bleeding" -> Math.max(0,Math.min(3,amount)-u.vitality)*.7; case "vitality" -> Math.min(3,amount)+(u.bleeding>0?Math.min(amount,u.bleeding)*.3:0);
      // Counts riftwatch units on the side opposite u's owner and caravan units on u's own side;
      // the .1 keeps any move slightly positive.
      case "move","redeploy" -> {boolean owner=v.enemies.contains(u); yield (u.marked&&!u.locked?2+engine+order:0)+MobBattleSynergies.board(v,!owner).stream().filter(t->MobBattleSynergies.keyword(v,t,"riftwatch")>0).count()+MobBattleSynergies.board(v,owner).stream().filter(t->MobBattleSynergies.keyword(v,t,"caravan")>0).count()*.6+.1;}
      case "mark" -> u.marked?0:1.5+engine*.4; case "bounty" -> u.bounty?0:Math.min(4,c.power())*.6; case "dispel" -> (u.defender?5:0)+(u.shield?1.4:0)+u.vitality*.7-(u.locked?engine+order:0)-u.poison*(u.power*.4); case "rearm" -> u.locked?0:(u.cooldown>0?1.2:0)+(u.orders==0?Math.max(1,c.orderAmount()):.4);
      // Berserk pays only when the wound leaves power above 0 and at most half the card's base
      // power; otherwise the wound is a plain loss.
      case "self_wound" -> !u.berserkUsed&&c.mechanics().has("berserk")&&u.power-amount>0&&u.power-amount<=c.power()/2?c.mechanics().amount("berserk")-amount:-amount;
      case "infiltrate" -> u.spying?0:3;case "blood_rite" -> u.power>2?amount-2:0;
      case "resurrect" -> c.power()+(c.effect().equals("veteran")?(v.round-1)*c.amount():0)+(Set.of("engine","harmony","thrive","barricade").contains(c.effect())?3:0);
      default -> u.poison>0?amount*.45:amount;
    };
  }

  /**
   * Pairs a move with its simulated position so the hard lookahead can continue from it.
   */
  private record Rated(Choice move, MobBattleForecast.Position position, double value) {}

  public static Choice choose(MobBattleView v, List<Integer> hand, String difficulty, Random random) { return choose(v,hand,List.of(),difficulty,random); }

  /**
   * Returns null when there are no legal moves or when every simulated play fails.
   */
  public static Choice choose(MobBattleView v, List<Integer> hand, List<Integer> deck, String difficulty, Random random) {
    List<Choice> legal = legal(v,hand);
    if (legal.isEmpty()) return null;
    if (difficulty.equals("easy")) return legal.get(random.nextInt(legal.size()));
    // Lookahead horizon is hand size minus one, clamped to 0..3: 5 cards give 3 and 1 card gives
    // 0.
    int horizon = Math.min(3,Math.max(0,hand.size()-1));
    double before = MobBattleForecast.value(v,horizon);
    ArrayList<Rated> ranked = new ArrayList<>();
    for (Choice move : legal) {
      MobBattleForecast.Position p = MobBattleForecast.play(v,hand,deck,move);
      if (p==null) continue;
      MobBattleEffects.endTurn(p.board(),true);
      // Gain is forecast change minus the cost of spending the card; the last term adds 4 per card
      // the play nets back, so a play that draws one card (same hand size) gains 4.
      double value = MobBattleForecast.value(p.board(),horizon)-before-reserve(v,v.card(hand.get(move.index())))+Math.max(0,p.hand().size()-hand.size()+1)*4;
      // Once the opponent has passed, any play that wins the round scores near 10000, minus the
      // card's resource cost and a tiny margin term, so the cheapest narrow win ranks first.
      if (v.passed) { MobBattleEffects.endTurn(p.board(),false); int margin=MobBattleForecast.passMargin(p.board()); value=margin>0?10000-resource(v,v.card(hand.get(move.index())))-Math.max(0,margin)*.015:margin+future(p.board())*.7; }
      ranked.add(new Rated(move,p,value));
    }
    ranked.sort(Comparator.comparingDouble(Rated::value).reversed());
    if (ranked.isEmpty()) return null;
    // Normal play, a secured win against a passed opponent, or a hand of fewer than 2 cards skip
    // the lookahead.
    if (!difficulty.equals("hard") || (v.passed&&ranked.get(0).value>9000) || hand.size()<2) return ranked.get(0).move;
    Rated best=ranked.get(0); double bestValue=-Double.MAX_VALUE;
    // Only the top four first moves are expanded, to bound the work.
    for (Rated candidate:ranked.subList(0,Math.min(4,ranked.size()))) {
      MobBattleForecast.Position first=candidate.position;
      // Lets the other side's turn end on a copy, then advances the serial and clears per-turn
      // flags so a second play is legal.
      MobBattleView next=MobBattleForecast.copy(first.board()); MobBattleEffects.endTurn(next,false); next.turnSerial+=2; next.actionTaken=next.cardPlayed=false;
      double follow=0,base=MobBattleForecast.value(next,Math.max(0,horizon-1));
      for (Choice move:legal(next,first.hand())) {
        MobBattleForecast.Position second=MobBattleForecast.play(next,first.hand(),first.deck(),move);
        if (second==null) continue;
        MobBattleEffects.endTurn(second.board(),true);
        double gain=MobBattleForecast.value(second.board(),Math.max(0,horizon-1))-base-reserve(v,v.card(first.hand().get(move.index())));
        if (v.passed) { MobBattleEffects.endTurn(second.board(),false); if (MobBattleForecast.passMargin(second.board())>0) gain+=80; }
        follow=Math.max(follow,gain);
      }
      // follow starts at 0, so a poor follow-up never lowers a candidate below its own score.
      double value=candidate.value+follow*.55;
      if (value>bestValue){bestValue=value;best=candidate;}
    }
    return best.move;
  }

  /**
   * Builds plays on a copy of the board so the placement checks cannot alter v.
   */
  private static List<Choice> legal(MobBattleView v, List<Integer> hand) {
    MobBattleView board=MobBattleForecast.copy(v);
    // For each card and row the default slot is the placeable slot nearest the centre, clamped at
    // 0.
    ArrayList<Choice> moves=new ArrayList<>(); for(int i=0;i<hand.size();i++)for(int row=0;row<2;row++){int slot=Math.max(0,MobBattlePlacement.nearest(MobBattlePlacement.board(board,hand.get(i),true),row,4));if(MobBattlePlacement.canPlace(board,hand.get(i),row,slot,true))moves.add(new Choice(i,row,slot));
      // Field specials also try all nine slots, scoring the units the field would reach;
      // renewal_field counts each unit as 1, storm_field values 2 damage per unit and the other
      // fields value 1.
      if(!v.card(hand.get(i)).unit()){MobCards.Card c=v.card(hand.get(i));if(MobRowEffects.field(c.effect())){int bestSlot=slot;double bestValue=-Double.MAX_VALUE;for(int candidate=0;candidate<9;candidate++){MobRowEffects.Field f=new MobRowEffects.Field(c.effect(),row,candidate,c.amount(),c.id(),MobBattlePlacement.side(board,c.id(),true),true);double score=MobRowEffects.targets(board,f).stream().mapToDouble(u->c.effect().equals("renewal_field")?1:targetValue(board,u,"damage",c.effect().equals("storm_field")?2:1)).sum();if(score>bestValue){bestValue=score;bestSlot=candidate;}}if(bestSlot!=slot&&MobBattlePlacement.canPlace(board,c.id(),row,bestSlot,true))moves.add(new Choice(i,row,bestSlot));}} else {
      // Units take the first slot with the highest position score; any placeable slot beats the
      // starting value of -1. The slot is added only if it differs from the default, so no move is
      // added twice.
      int best=slot;double value=-1;for(int candidate=0;candidate<9;candidate++) if(MobBattlePlacement.canPlace(board,hand.get(i),row,candidate,true)){double score=position(board,hand.get(i),row,candidate);if(score>value){value=score;best=candidate;}}
      if(best!=slot)moves.add(new Choice(i,row,best));} }
    return moves;
  }

  /**
   * Adds .2 per unit in v.enemies in the same row one slot away, plus crew bonuses when armor
   * meets crew.
   */
  private static double position(MobBattleView v, int card, int row, int slot) {
    MobCards.Card c=v.card(card); double score=0; for(MobBattleView.Unit u:v.enemies)if(u.row==row&&Math.abs(u.slot-slot)==1){score+=.2;if(c.mechanics().has("crew")&&u.armor>0)score+=3;if(v.card(u.card).mechanics().has("crew")&&c.armor()>0)score+=2;} return score;
  }
  /**
   * Before round 3, spending gold costs 1.1 and provision costs .035 each; gold with provision 10
   * costs 1.45.
   */
  private static double reserve(MobBattleView v, MobCards.Card c) { return v.round>=3?0:(c.gold()?1.1:0)+c.provision()*.035; }
  /**
   * Cost of a card, used to spend the cheapest winner once the opponent has passed.
   */
  private static double resource(MobBattleView v, MobCards.Card c) { return c.power()+c.provision()*.3+(c.gold()?3:0)+Math.max(0,c.amount())*.7+(Set.of("engine","harmony","thrive","resurrect").contains(c.effect())?2:0); }
  /**
   * Engine value of v.enemies minus v.allies, so a positive result favours the computer side.
   */
  private static double future(MobBattleView v){return v.enemies.stream().mapToDouble(u->MobBattleForecast.engine(v,u)).sum()-v.allies.stream().mapToDouble(u->MobBattleForecast.engine(v,u)).sum();}

  public static int order(MobBattleView v) {
    // Returns -1 unless some ready order's best target beats .1; each point of fee removes .25.
    int best=-1; double score=.1; for(MobBattleView.Unit u:v.enemies)if(MobBattleEffects.orderReady(v,u)){MobCards.Card c=v.card(u.card);int amount=MobBattleSynergies.orderAmount(v,u)+(c.order().equals("armor_burst")?Math.min(3,u.armor):0);MobBattleView.Pending p=new MobBattleView.Pending(c.order(),MobBattleEffects.target(c.order()),amount,u.uid,u.row,true);double value=MobBattleEffects.targets(v,p).stream().mapToDouble(t->targetValue(v,t,p.effect,p.amount)).max().orElse(0)-c.mechanics().amount("fee")*.25;if(value>score){score=value;best=u.uid;}}
    return best;
  }

  public static boolean useLeader(MobBattleView v, List<Integer> hand, String difficulty) {
    // Skips the leader once the opponent has passed and the round is already secured.
    if (v.passed && securedAfterPlay(v)) return false;
    if (!MobLeaders.ready(v,true)) return false;
    MobBattleView.Pending p=MobLeaders.pending(v,true);double value=MobBattleEffects.targets(v,p).stream().mapToDouble(u->targetValue(v,u,p.effect,p.amount)).max().orElse(0);
    if(value<.5)return false;
    // For example, after the opponent passes, margin -3 and value 4 use the leader, since -3+4>0.
    // It is also used in round 3, with at most 2 cards, or from round 2 on for non-easy play when
    // value is at least 3 or this side leads in wins.
    int margin=MobBattleForecast.passMargin(v);return v.passed&&margin<=0&&margin+value>0|| v.round>=3||hand.size()<=2||(!difficulty.equals("easy")&&v.round>=2&&(value>=3||v.wins>v.enemyWins));
  }

  /**
   * The round counts as secured if the margin after the next turn is positive, or is zero while
   * enemyWins is 1 and wins is 0.
   */
  public static boolean securedAfterPlay(MobBattleView v) { MobBattleView next=MobBattleForecast.copy(v);MobBattleForecast.nextTurn(next); int margin=MobBattleForecast.passMargin(next); return margin>0||margin==0&&v.enemyWins==1&&v.wins==0; }

  public static boolean shouldPass(MobBattleView v, List<Integer> hand, List<Integer> deck, String difficulty) {
    int margin=MobBattleForecast.passMargin(v); boolean mustWin=v.wins>=1&&v.enemyWins==0;
    if (v.passed) {
      // Against a passed opponent, pass at once under the securedAfterPlay condition: a positive
      // margin, or a zero margin with enemyWins 1 and wins 0.
      if (!(margin<=0&&(margin!=0||v.enemyWins!=1||v.wins!=0))) return true;
      // Pass only when even the most optimistic estimate of the remaining hand cannot close the gap
      return margin+(hand.stream().mapToDouble(id->{MobCards.Card c=v.card(id);double d=switch(c.effect()){case "banish","reset","poison"->v.allies.stream().mapToInt(u->u.power).max().orElse(0);case"consume"->v.enemies.stream().mapToInt(u->u.power).max().orElse(0)+9.0;case"splash","chain"->c.amount()*3;case"column_damage"->c.amount()*2;case"row_damage"->c.amount()*9;case"supply_blast"->(c.amount()+3)*9;case"weather_payoff"->c.amount();case"seek_unit","seek_special"->c.amount()+20;case"blast"->c.amount()*Math.min(18,v.allies.size());case"row_boost","muster"->c.amount()*(c.effect().equals("muster")?c.power():8);case"frost_field","ember_field","storm_field","miasma_field","renewal_field","rain_field","gravity_field"->c.amount()*9;case"clear_field"->v.rowEffects.stream().filter(f->f.enemy).mapToInt(f->f.turns*9).sum();case"engine","harmony","thrive","barricade"->c.amount()*(hand.size()+2);case"resurrect"->c.amount()+8;default->Math.max(0,c.amount())*2;}; return Math.max(0,c.power())+(c.effect().equals("veteran")?(v.round-1)*c.amount():0)+d+Math.max(0,c.orderAmount())*2;}).sum()+((v.enemies.stream().mapToDouble(u->MobBattleForecast.engine(v,u)).sum()+v.allies.stream().mapToDouble(u->MobBattleForecast.engine(v,u)).sum())*(hand.size()+1)+(v.enemyStratagem?5:0)+(MobLeaders.ready(v,true)?Math.max(20.0,v.enemies.stream().mapToInt(u->u.power).max().orElse(0)):0.0))) < 0;
    }
    // When wins is at least 1 and enemyWins is 0, and on easy, the code never passes while the
    // opponent is still playing.
    if (mustWin || difficulty.equals("easy")) return false;
    int deficit=-margin,remaining=hand.size(),playerCards=v.hand.size();
    // Round-2 case: enemyWins is 1, no units in v.enemies, 5 to 7 cards, at most one more than the
    // opponent's hand, and at least 3 cards left in the deck.
    if(v.round==2&&v.enemyWins==1&&v.enemies.isEmpty()&&remaining<=7&&remaining>=5&&remaining<=playerCards+1&&v.enemyDeckLeft>=3)return true;
    // Pass when at least 12 ahead and holding two or more cards fewer than the opponent.
    if(margin>=12&&remaining+1<playerCards)return true;
    // Hard gives up at a deficit of 10 with 5 or fewer cards, other levels at 13 with 4 or fewer.
    // The best normal-level play decides, so random is never read, and the code passes if that
    // play still leaves the margin negative.
    if(deficit>=(difficulty.equals("hard")?10:13)&&remaining<=(difficulty.equals("hard")?5:4)){Choice move=choose(v,hand,deck,"normal",null);if(move==null)return true;MobBattleForecast.Position position=MobBattleForecast.play(v,hand,deck,move);return position==null||MobBattleForecast.passMargin(position.board())<0;}
    return false;
  }
}
