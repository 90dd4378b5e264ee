/*
 * Drives the client screen for a card battle minigame. It builds the board layout and its buttons
 * from the current game view, and turns mouse, wheel and key input into named input actions, each
 * sent with an integer argument. It draws the board, the status line and the overlays each frame.
 * State packets arrive through update, which compares the old and new view to advance the scene,
 * presentation, music, outcome and social layers. It then either rebuilds every widget with build
 * or only re-evaluates visibility and enablement with refresh. Local UI state (selected hand card,
 * drag gesture, open graveyard, card detail, rulebook) decides modal(), and each input handler
 * checks these in a fixed priority order before it reaches the board.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Random;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleEffects;
import net.lorvifen.minigames.engine.MobBattlePlacement;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.engine.MobStratagems;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.GameLayout;
import net.lorvifen.minigames.model.MobBattleEmotes;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobDeckRecipes;
import net.lorvifen.minigames.model.MobLeaders;
import net.lorvifen.minigames.model.MobOptionalDecks;
import net.lorvifen.minigames.runtime.MobDeckSupport;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.sdl.SDLScancode;

/**
 * Screen subclass that holds the battle's local UI state; the view v, the document d and input()
 * are inherited from the base class.
 */
final class MobBattleScreen extends GameRuntimeScreen {
	/**
	 * Board rectangle chosen in build; it stays null until the first build, which is why opponent
	 * and self check it before refreshing.
	 */
	private MobBattleRenderer.Layout field;
	/**
	 * Index into the player's hand of the chosen card, or -1 when none; update clears it whenever
	 * the hand, phase or turn moves on.
	 */
	private int selected =-1;
	/**
	 * Graveyard viewer state: the page of 12 cards, and the slot 0 to 11 on that page that
	 * keyboard navigation highlights.
	 */
	private int gravePage, graveSelection;
	private final MobScrollArea detailScroll =new MobScrollArea();
	/**
	 * Active card drag from the hand; while set, clicks cancel it, the wheel is swallowed and
	 * refresh disables turn actions.
	 */
	private MobCardDrag drag;
	private final MobBattlePresentation battlePresentation;
	private final MobBattleParticipants participants =new MobBattleParticipants();
	private final MobBattleScene scene =new MobBattleScene();
	final MobBattleMusic music =new MobBattleMusic(this);
	private final MobBattleMusicControls musicControls =new MobBattleMusicControls(music);
	private final MobBattleSocial social =new MobBattleSocial();
	private final MobBattleOutcome outcome;
	private final MobCoinToss coinToss;
	/**
	 * Back button used only in the outcome footer; it is created at the top left and refresh moves
	 * it into place.
	 */
	private DrmEditorUi.SkinButton resultClose;
	private Button resetCamera, topCamera, diagonalCamera;
	private Button ownGraveButton, enemyGraveButton;
	/**
	 * Card currently shown in the detail flyout; a non-null value makes the screen modal.
	 */
	private MobBattleRenderer.Inspection detail;
	private boolean graveOpen, enemyGrave, rulesOpen;
	private final MobDeckBrowser deckBrowser =new MobDeckBrowser();
	private final MobScrollArea catalogScroll =new MobScrollArea();
	private MobRulebook rulebook;
	private DrmEditorUi.SkinButton rulesButton;
	private DrmEditorUi.SkinButton proceed, endTurn, discard, resetDeck, armyBack, leaderChoice, stratagemChoice;
	private MobBattleControls.HoldPassButton pass;
	private Button leader, enemyLeader, stratagem, muteEmotes, goodGame;
	/**
	 * Local-only mute flag; it is handed to the social layer on every update and swaps the mute
	 * button's icon and label.
	 */
	private boolean emotesMuted;
	/**
	 * Deck builder steppers stored in pairs, remove at an even index and add at the next odd
	 * index, one pair per visible catalog slot; refresh and refreshHover read them by that layout.
	 */
	private final java.util.List<DrmEditorUi.SkinButton> deckButtons =new java.util.ArrayList<>();
	private final java.util.List<DrmEditorUi.SkinButton> recipeButtons =new java.util.ArrayList<>();
	private final MobTutorialGuide tutorial =new MobTutorialGuide(this);
	/**
	 * The field is first configured with a random seed; fieldSeed reconfigures it with a given
	 * one.
	 */
	MobBattleScreen(GameDocument d,String session,GameView v,Screen parent,boolean preview,JsonObject layout){
		super(d,session,v,parent,preview,layout);
		scene.configureField(d.mobBattle.field,new Random().nextLong());
		battlePresentation=new MobBattlePresentation(d,v.battle);
		battlePresentation.scene(scene);
		outcome=new MobBattleOutcome(v);
		coinToss=new MobCoinToss(v);
	}
	void fieldSeed(long seed){scene.configureField(d.mobBattle.field,seed);}
	/**
	 * Creates every widget for the current phase from scratch; callers clear the widgets and hover
	 * regions first, and it ends with refresh so visibility and enablement match the view.
	 */
	@Override protected void build(){
		rulesButton=button(logicalWidth-16-MobRulebook.entryWidth(),16,MobRulebook.entryWidth(),"book_open",this::openRules);
		musicControls.build(this,rulesButton.getX(),16);
		GameLayout.Rect rect=GameLayout.rect(layout,"lorvifen_minigames:board");
		// The board rect counts as standard when the layout is not a battle profile or equals one
		// of two known default rects; only a rect that differs from both is honoured.
		boolean standard=!GameLayout.battleProfile(layout)||rect.equals(new GameLayout.Rect(16,70,928,438))||rect.equals(new GameLayout.Rect(12,44,936,484));
		// A custom rect is shifted horizontally by (logicalWidth-960)/2 to center a 960-wide
		// design; at a width of 1040 it moves 40 to the right.
		field=standard?new MobBattleRenderer.Layout(12,44,logicalWidth-24,logicalHeight-56):new MobBattleRenderer.Layout(rect.x()+(logicalWidth-960)/2,rect.y(),rect.w(),rect.h());
		// The tutorial overrides either choice, starting the board at y 140 and shrinking it to
		// match.
		if(tutorial.active()) field=new MobBattleRenderer.Layout(12,140,logicalWidth-24,logicalHeight-152);
		// Spectators who can see both hands get the board moved down 64 and shortened by 64, which
		// frees 64 pixels at the top.
		if(v.spectator&&v.battle.spectatorHandsVisible) field=new MobBattleRenderer.Layout(field.x(),field.y()+64,field.w(),field.h()-64);
		battlePresentation.layout(field);
		int y=field.y()+field.h()-22;
		deckBrowser.randomAllowed(!v.pvp);
		MobBattleControls.Box primary=MobBattleControls.proceed(field,v.phase);
		// One button serves several phases: in deck_build it starts the battle (labelled ready at
		// a PvP table), in round_end it asks for the next round, and otherwise it sends ready, as
		// in the mulligan.
		proceed=command(primary,v.phase.equals("deck_build")?v.pvp?"table_ready":"battle_begin":"battle_continue",()->input(v.phase.equals("deck_build")?"start_battle":v.phase.equals("round_end")?"next_round":"ready",0));
		// again shares the end-turn box; refresh shows it only once the game is done, and the
		// outcome footer repositions it.
		again=command(MobBattleControls.endTurn(field),tableSession?"table_return_lobby":preview?"retry_preview":"again",this::replay);
		// goodGame starts in the pass box, but refresh keeps it hidden except in the outcome
		// footer.
		goodGame=command(MobBattleControls.pass(field),"battle_good_game",()->input("good_game",0));
		PlayerScreenTopbar.add(this);
		resultClose=button(16,16,80,"back",this::onClose);
		if(tableSession){
			// At a table the lobby button sits 8 pixels right of the deck browser's use box or the
			// proceed box during the deck phases, and at x 164 otherwise, the same spot that
			// clockX skips past.
			MobBattleControls.Box actions=v.phase.equals("deck_select")?deckBrowser.use():primary;
			int tableX=java.util.Set.of("deck_select","deck_build").contains(v.phase)?actions.x()+actions.w()+8:164;
			button(tableX,16,Math.max(60,MobBattleControls.actionWidth("table_lobby")),"table_lobby",this::tableManage);
		}
		// Pass gets its own button type; tick forwards ticks to it and dragLogical offers it every
		// drag first.
		pass=addRenderableWidget(new MobBattleControls.HoldPassButton(MobBattleControls.pass(field),()->input("pass",0)));
		endTurn=command(MobBattleControls.endTurn(field),"battle_end_turn",()->input("end_turn",0));
		// Discard acts only when a hand card is selected, and it clears the selection after
		// sending that index.
		discard=command(MobBattleControls.discard(field),"battle_discard",()->{
			if(selected>=0){input("discard",selected);selected=-1;}});
		leader=addRenderableWidget(new MobBattleControls.ItemButton(MobBattleControls.leader(field),"battle_leader",() ->MobLeaders.ability(v.battle,false).icon(),()->MobLeaders.remaining(v.battle,false),()->input("leader",0)));
		// The enemy leader button has an empty action; it only shows the opponent's ability and
		// charges and carries a hover region.
		enemyLeader=addRenderableWidget(new MobBattleControls.ItemButton(MobBattleControls.enemyLeader(field),"battle_leader",()->MobLeaders.ability(v.battle,true).icon(),()->MobLeaders.remaining(v.battle,true),()->{}));
		// The stratagem count is 1 while the view's stratagem flag is set, and 0 otherwise.
		stratagem=addRenderableWidget(new MobBattleControls.ItemButton(MobBattleControls.stratagem(field),"battle_stratagem",()->MobStratagems.icon(v.battle,false),()->v.battle.stratagem?1:0,this::activateStratagem));
		muteEmotes=addRenderableWidget(new MobBattleControls.ItemButton(MobBattleHud.layout(field).mute(),"battle_emotes_mute",()->emotesMuted?"minecraft:barrier":"minecraft:goat_horn",()->-1,this::toggleEmotesMuted));
		// Camera controls are 20-pixel squares at x 84, 110 and 136; reset calls the scene's
		// reset, and the other two select presets 1 and 2.
		resetCamera=addRenderableWidget(new MobBattleControls.ItemButton(new MobBattleControls.Box(84,16,20,20),"battle_camera_reset","minecraft:compass",scene::reset));
		topCamera=addRenderableWidget(new MobBattleControls.ItemButton(new MobBattleControls.Box(110,16,20,20),"battle_camera_top","minecraft:map",()->scene.preset(1)));
		diagonalCamera=addRenderableWidget(new MobBattleControls.ItemButton(new MobBattleControls.Box(136,16,20,20),"battle_camera_diagonal","minecraft:spyglass",()->scene.preset(2)));
		enemyGraveButton=addRenderableWidget(new MobGraveyard.PileButton(field,true,()->v.battle.enemyGraveyard.size(),()->openGrave(true)));
		ownGraveButton=addRenderableWidget(new MobGraveyard.PileButton(field,false,()->v.battle.graveyard.size(),()->openGrave(false)));
		resetDeck=command(MobBattleControls.resetDeck(),"battle_deck_reset",()->input("deck_reset",0));
		armyBack=command(MobBattleControls.armyBack(),"battle_army_back",()->input("army_back",0));
		if(v.phase.equals("deck_select")){
			// The browser gets a callback that rebuilds this screen; the deck_library action opens
			// the player's deck list locally, and every other action is forwarded as input.
			deckBrowser.layout(field,d,v.battle,this::rebuildDeckBrowser,(action,index)->{
				if(action.equals("deck_library")) openPlayerDecks();else input(action,index);
			});
			deckBrowser.widgets().forEach(this::addRenderableWidget);
		}
		// Both lists are cleared because build runs again after clearWidgets and would otherwise
		// keep the stale buttons.
		deckButtons.clear();recipeButtons.clear();
		if(v.phase.equals("deck_build")){
			// The recipe picker appears only when no optional deck is set; it offers recipes 0 to
			// 3 and sends the chosen index as deck_recipe.
			if(v.battle.optionalDeck<0)addRenderableWidget(new DrmEditorUi.ChoiceButton(field.x()+10,field.y()+74,196,recipeLabel(v.battle.deckRecipe),EditorChoiceMenu.action(b->{
				ArrayList<EditorChoiceMenu.Option> options=new ArrayList<>();
				for(int i=0;i<4;i++)options.add(new EditorChoiceMenu.Option(String.valueOf(i),recipeLabel(i).getString()));
				EditorChoiceMenu.open(this,font,options,String.valueOf(v.battle.deckRecipe),logicalWidth,logicalHeight,scale,action->input("deck_recipe",Integer.parseInt(action)));
			})));
			var roster=MobDeckAvailability.roster(v.battle);
			// The grid is computed once to size the scroll area for the roster, then again so the
			// controls use the offset as it stands after that layout.
			MobDeckBuilder.Grid initial=deckGrid();
			catalogScroll.layout(initial.viewport(),initial.contentHeight(roster.size()));
			MobDeckBuilder.Grid g=deckGrid();
			// Creates one stepper pair per slot that fits within the grid's capacity and still has
			// a roster card, starting at the grid's first visible entry.
			for(int i=0;i<g.capacity&&g.first()+i<roster.size();i++){
				int id=roster.get(g.first()+i).id();int cy=g.controlY(i);
				var remove=addRenderableWidget(MobDeckBuilder.stepper(g.removeX(i),cy,text("battle_card_less"),g.viewport(),()->input("deck_remove",id)));
				var add=addRenderableWidget(MobDeckBuilder.stepper(g.addX(i),cy,text("battle_card_more"),g.viewport(),()->input("deck_add",id)));
				// A pair is visible only if its 20-pixel row overlaps the viewport: with the
				// viewport at y 100 and height 200, a row at 85 shows (105 > 100), while one at
				// 300 is hidden.
				remove.visible=add.visible=cy+20>g.viewport().y()&&cy<g.viewport().y()+g.viewport().h();
				remove.narrationLabel=MobBattleRenderer.text("battle_remove_card",MobBattleRenderer.name(d,id));
				add.narrationLabel=MobBattleRenderer.text("battle_add_card",MobBattleRenderer.name(d,id));
				deckButtons.add(remove);deckButtons.add(add);
			}
			MobBattleControls.Box lb=MobDeckBuilder.leaderBox(field,v.battle);
			// The stratagem picker sits 26 pixels below the leader picker and lists choices 0 to
			// 4.
			stratagemChoice=addRenderableWidget(new DrmEditorUi.ChoiceButton(lb.x(),lb.y()+26,lb.w(),text("stratagem_choice_"+v.battle.stratagemChoice),EditorChoiceMenu.action(b->{
				ArrayList<EditorChoiceMenu.Option> options=new ArrayList<>();
				for(int i=0;i<5;i++)options.add(new EditorChoiceMenu.Option(String.valueOf(i),text("stratagem_choice_"+i).getString()));
				EditorChoiceMenu.open(this,font,options,String.valueOf(v.battle.stratagemChoice),logicalWidth,logicalHeight,scale,action->input("stratagem_select",Integer.parseInt(action)));
			})));
			MobLeaders.Ability ability=MobLeaders.ability(v.battle,false);
			leaderChoice=addRenderableWidget(new DrmEditorUi.ChoiceButton(lb.x(),lb.y(),lb.w(),text("leader_"+ability.id()),EditorChoiceMenu.action(b->{
				ArrayList<EditorChoiceMenu.Option> options=new ArrayList<>();
				// Leader options are indexed by position in the faction's choice list, and that
				// index is what leader_select sends.
				var choices=MobLeaders.choices(v.battle.faction);
				for(int i=0;i<choices.size();i++)options.add(new EditorChoiceMenu.Option(String.valueOf(i),text("leader_"+choices.get(i).id()).getString()));
				EditorChoiceMenu.open(this,font,options,String.valueOf(v.battle.leaderChoice),logicalWidth,logicalHeight,scale,action->input("leader_select",Integer.parseInt(action)));
			})));
		}
		tutorial.build();
		refresh();
		// clearWidgets dropped the rulebook's widgets, so an open rulebook is attached again.
		if(rulesOpen)attachRules();
	}

	/**
	 * The deck browser calls this back when its content changes; a full rebuild keeps the widgets
	 * and hover regions in step.
	 */
	private void rebuildDeckBrowser(){
		clearWidgets();hover.clearRegions();build();
	}
	/**
	 * Rulebook widgets are added as input-only children; drawOverlay paints the rulebook itself.
	 */
	private void attachRules(){
		rulebook.layout(logicalWidth,logicalHeight);
		rulebook.widgets().forEach(this::addWidget);
		rulebook.focusInitially();
	}
	/**
	 * Ignored while another modal is up; the rulebook is created once and reused, and any drag is
	 * dropped before the screen turns modal.
	 */
	private void openRules(){
		if(modal())return;
		drag=null;
		rulesOpen=true;
		if(rulebook==null)rulebook=new MobRulebook(d,this::closeRules,this::setFocused);
		attachRules();
		refresh();
	}
	/**
	 * Detaches the rulebook's widgets and gives focus back to the button that opens it.
	 */
	private void closeRules(){
		rulebook.widgets().forEach(this::removeWidget);
		rulesOpen=false;
		refresh();
		setFocused(rulesButton);
	}
	/**
	 * A negative recipe is the custom deck; other values are labelled per faction.
	 */
	private Component recipeLabel(int recipe){return recipe<0?text("battle_deck_custom"):MobDeckSelection.label(v.battle.faction,recipe);}
	private DrmEditorUi.SkinButton command(MobBattleControls.Box box,String key,Runnable action){return button(box.x(),box.y(),box.w(),key,action);}
	/**
	 * Joins the chosen stratagem's help and the general stratagem help with a pipe, the same
	 * separator that leaderHelp uses.
	 */
	private String stratagemHelp(boolean enemy){return text("stratagem_help_"+MobStratagems.choice(v.battle,enemy)).getString()+"|"+text("battle_stratagem_help").getString();}
	/**
	 * Silently refused unless it is the player's turn, nothing modal is open, no effect awaits a
	 * target and the stratagem is ready; it clears the selection and drag before sending.
	 */
	private void activateStratagem(){
		if(!playerTurn()||modal()||v.battle.pending!=null||!MobStratagems.ready(v.battle,false))return;
		drag=null;selected=-1;input("stratagem",0);
	}
	/**
	 * Hit-tests the stratagem marker either in the 3D scene or in its flat box, depending on which
	 * board is shown; a hidden marker never hits.
	 */
	private boolean stratagemHit(double x,double y,boolean enemy){
		if(!MobStratagemDisplay.visible(v,enemy))return false;
		if(worldField())return scene.stratagemAt(x,y,enemy);
		MobBattleControls.Box b=MobStratagemDisplay.flatBox(field,v.battle,enemy);
		return MobBattleRenderer.hit(x,y,b.x(),b.y(),b.w(),b.h());
	}
	/**
	 * True only for the local player (turn 0) who has not passed, in the battle phase of an
	 * unfinished game.
	 */
	private boolean playerTurn(){return !v.spectator&&v.phase.equals("battle")&&!v.done&&v.battle.turn==0&&!v.battle.passed;}
	/**
	 * Re-derives the visibility and enablement of every control from the view and local state
	 * without recreating widgets, then rebuilds the hover regions.
	 */
	private void refresh(){
		// free means the player can act now: it is their turn, nothing modal is open, no drag is
		// active and no target choice is pending.
		MobBattleView b=v.battle;boolean player=playerTurn()&&!modal()&&drag==null;boolean free=player&&b.pending==null;
		rulesButton.active=!modal();
		musicControls.refresh(!v.done&&java.util.Set.of("mulligan","battle","round_end").contains(v.phase),!modal());
		leader.setMessage(leaderLabel(false));
		enemyLeader.setMessage(leaderLabel(true));
		ownGraveButton.visible=enemyGraveButton.visible=!java.util.Set.of("deck_select","deck_build").contains(v.phase);
		ownGraveButton.active=enemyGraveButton.active=!modal();
		again.visible=v.done;again.active=v.done&&!modal();
		muteEmotes.setMessage(text(emotesMuted?"battle_emotes_unmute":"battle_emotes_mute"));
		muteEmotes.visible=canMuteEmotes();
		muteEmotes.active=!modal();
		goodGame.setMessage(text(b.goodGame?"battle_good_game_sent":"battle_good_game"));
		goodGame.visible=false;
		proceed.visible=java.util.Set.of("deck_build","mulligan").contains(v.phase);
		// In deck_build, proceed needs a valid deck for the faction and leader, no opponent mods
		// missing, and no deck cards missing from the local environment.
		proceed.active=!v.done&&!modal()&&(!v.phase.equals("deck_build")||b.catalog().validDeck(b.faction,b.leaderChoice,b.deckList)&&b.opponentMissing.isEmpty()&&MobDeckSupport.environment().missing(b.catalog(),b.deckList).isEmpty());
		// Pass is possible only before a card is played or an action is taken, and end turn only
		// after a card was played.
		pass.visible=leader.visible=endTurn.visible=v.phase.equals("battle");enemyLeader.visible=v.phase.equals("battle")&&b.opponentFaction>=0;pass.active=free&&!b.cardPlayed&&!b.actionTaken;endTurn.active=free&&b.cardPlayed;leader.active=free&&MobLeaders.ready(b,false);enemyLeader.active=!modal();
		discard.visible=v.phase.equals("battle")&&selected>=0;discard.active=free&&!b.cardPlayed;
		stratagem.visible=v.phase.equals("battle")&&MobStratagems.available(b,false);
		stratagem.setMessage(text("stratagem_name_"+b.stratagemChoice));
		stratagem.active=free&&MobStratagems.ready(b,false);
		resetCamera.visible=topCamera.visible=diagonalCamera.visible=worldField();
		resetCamera.active=topCamera.active=diagonalCamera.active=!modal();
		resetDeck.visible=armyBack.visible=v.phase.equals("deck_build");
		resetDeck.active=armyBack.active=!modal();
		if(v.phase.equals("deck_build")){
			for(int i=0;i<recipeButtons.size();i++)recipeButtons.get(i).active=!modal()&&b.deckRecipe!=i&&MobDeckAvailability.missing(d,b,b.faction,i).isEmpty()&&(i==0||b.catalog().validDeck(b.faction,MobDeckRecipes.deck(b.faction,i)));
			MobDeckBuilder.Grid grid=deckGrid();var roster=MobDeckAvailability.roster(b);
			// For each stepper pair, remove needs at least one copy in the deck. Add needs the
			// copy count below both the card's maximum and, for collection decks, the owned
			// copies, a deck under 40 cards, and room under the provision cap. For example, a
			// maximum of 3 with 2 owned allows 2 copies, and a deck at 150 provisions can take an
			// 8-provision card under a cap of 160.
			for(int i=0;i<deckButtons.size()/2;i++){
				MobCards.Card c=roster.get(grid.first()+i);
				int copies=java.util.Collections.frequency(b.deckList,c.id());
				deckButtons.get(i*2).active=!modal()&&copies>0;
				deckButtons.get(i*2+1).active=!modal()&&copies<Math.min(c.maxCopies(),b.collectionDeck?b.ownedCopies.getOrDefault(c.id(),0):c.maxCopies())&&b.deckList.size()<40&&b.catalog().provisions(b.deckList)+c.provision()<=MobCards.provisionCap(b.faction,b.leaderChoice);
			}
			leaderChoice.active=!modal();
		}
		// Outcome footer: good game, again and close are laid out centered on one row inside the
		// result box.
		if(MobBattleOutcome.visible(v)){
			MobBattleOutcome.Layout result=outcome.layout(field,participants,v.pvp);
			boolean showGoodGame=!v.spectator;
			// Each button is at least a minimum width or its text plus 28, and the gap adds 12 per
			// space between buttons. With result x 200 and width 400, widths 92, 110 and 80 plus a
			// gap of 24 total 306, so left is 200 + 94/2 = 247.
			int gw=showGoodGame?Math.max(92,font.width(goodGame.getMessage())+28):0;
			int aw=Math.max(110,font.width(again.getMessage())+28);
			int cw=Math.max(80,font.width(resultClose.getMessage())+28);
			int gap=showGoodGame?24:12;
			int left=result.x()+(result.w()-gw-aw-cw-gap)/2;
			if(showGoodGame){goodGame.setX(left);goodGame.setY(result.footerY());goodGame.setWidth(gw);left+=gw+12;}
			again.setX(left);again.setY(result.footerY());again.setWidth(aw);
			resultClose.setX(left+aw+12);resultClose.setY(result.footerY());resultClose.setWidth(cw);
			// Hides every other widget, so only the footer shows behind the outcome.
			for(var child:children())if(child instanceof AbstractWidget widget)widget.visible=widget==again||widget==resultClose||(showGoodGame&&widget==goodGame);
			// The footer stays hidden and inactive until the outcome reports ready; tick refreshes
			// when that flips.
			again.visible=resultClose.visible=outcome.ready();goodGame.visible=showGoodGame&&outcome.ready();
			again.active=resultClose.active=outcome.ready();goodGame.active=outcome.ready()&&!b.goodGame;
		}else resultClose.visible=goodGame.visible=false;
		refreshHover();
		// Spectators never see action buttons, and a player who is already ready in the mulligan
		// cannot press proceed again.
		if(v.spectator)proceed.visible=pass.visible=endTurn.visible=leader.visible=discard.visible=stratagem.visible=false;
		else if(v.phase.equals("mulligan")&&v.localReady)proceed.active=false;
		// Collection decks also require every card's count to stay within the owned copies.
		if(v.phase.equals("deck_build")&&b.collectionDeck)proceed.active&=b.deckList.stream().allMatch(id->java.util.Collections.frequency(b.deckList,id)<=b.ownedCopies.getOrDefault(id,0));
		// The tutorial can only narrow what is enabled: each action is ANDed with the guide's
		// permission, except proceed, which it also shows at round end.
		if(tutorial.active()){
			again.visible=false;pass.active&=tutorial.allows("pass");endTurn.active&=tutorial.allows("end_turn");
			leader.active&=tutorial.allows("leader");stratagem.active&=tutorial.allows("stratagem");
			discard.active&=tutorial.allows("discard");proceed.visible|=v.phase.equals("round_end");
			proceed.active&=tutorial.allows(v.phase.equals("round_end")?"next_round":"ready");
			tutorial.refresh();
		}
	}
	/**
	 * Emotes are for players in a running game, past deck selection and building.
	 */
	private boolean canEmote(){return !v.spectator&&!v.done&&!java.util.Set.of("deck_select","deck_build").contains(v.phase);}
	/**
	 * Muting is offered only at PvP tables.
	 */
	private boolean canMuteEmotes(){return tableSession&&v.pvp&&canEmote();}
	/**
	 * Rebuilds every tooltip region from scratch, reading widget positions at the time of the
	 * call, so it must run after refresh has placed the widgets.
	 */
	private void refreshHover(){
		hover.clearRegions();
		if(resetCamera!=null&&resetCamera.visible)hover.addRegion(resetCamera.getX(),resetCamera.getY(),20,20,()->text("battle_camera_reset").getString(),()->text("battle_camera_help").getString());
		for(var child:children()){
			// Deck steppers are skipped because they get viewport-clipped regions below, and the
			// browser widgets in deck_select get no region.
			if(!(child instanceof AbstractWidget widget)||!widget.visible||deckButtons.contains(widget)||v.phase.equals("deck_select")&&deckBrowser.widgets().contains(widget))continue;
			hover.addRegion(widget.getX(),widget.getY(),widget.getWidth(),widget.getHeight(),()->widget.getMessage().getString(),()->"");
		}
		if(leader.visible)hover.addRegion(leader.getX(),leader.getY(),leader.getWidth(),20,()->leader.getMessage().getString(),()->MobBattleRenderer.text("leader_"+MobLeaders.ability(v.battle,false).id()+"_help").getString()+"|"+MobBattleRenderer.text("battle_leader_charges",MobLeaders.remaining(v.battle,false),MobLeaders.ability(v.battle,false).charges()).getString());
		if(enemyLeader.visible)hover.addRegion(enemyLeader.getX(),enemyLeader.getY(),enemyLeader.getWidth(),enemyLeader.getHeight(),()->enemyLeader.getMessage().getString(),()->leaderHelp(true));
		if(pass.visible)hover.addRegion(pass.getX(),pass.getY(),pass.getWidth(),pass.getHeight(),()->pass.getMessage().getString(),()->text("battle_pass_lock_help").getString());
		// The deck_build proceed tooltip lists any missing opponent mods, or the deck requirements
		// when none are missing.
		if(proceed.visible&&v.phase.equals("deck_build"))hover.addRegion(proceed.getX(),proceed.getY(),proceed.getWidth(),20,()->proceed.getMessage().getString(),()->v.battle.opponentMissing.isEmpty()?text("battle_deck_requirements").getString():MobBattleRenderer.text("battle_opponent_mods",String.join(", ",v.battle.opponentMissing.stream().map(MobOptionalDecks::modName).toList())).getString());
		if(stratagem.visible)hover.addRegion(stratagem.getX(),stratagem.getY(),stratagem.getWidth(),20,()->stratagem.getMessage().getString(),()->stratagemHelp(false));
		if(muteEmotes.visible)hover.addRegion(muteEmotes.getX(),muteEmotes.getY(),muteEmotes.getWidth(),muteEmotes.getHeight(),()->muteEmotes.getMessage().getString(),()->text("battle_emotes_mute_help").getString());
		// Both piles share the own pile's visibility; for each side the loop adds the pile, HUD
		// and portrait regions.
		if(ownGraveButton.visible)for(boolean enemy:new boolean[]{true,false}){
			Button button=enemy?enemyGraveButton:ownGraveButton;
			hover.addRegion(button.getX(),button.getY(),button.getWidth(),button.getHeight(),()->button.getMessage().getString(),()->text("battle_grave_pile_help").getString());
			MobBattleControls.Box portrait=MobBattleHud.layout(field).portrait(enemy);
			MobBattleHud.hover(hover,v,field,enemy);
			// The enemy portrait shows the opponent's name in PvP and the enemy leader label
			// against the AI, and its help adds the mute hint where muting is offered; the own
			// portrait shows the emote hint when emotes are allowed.
			hover.addRegion(portrait.x(),portrait.y(),portrait.w(),portrait.h(),()->enemy?v.pvp?participants.name(true).getString():leaderLabel(true).getString():participants.name(false).getString(),()->enemy?leaderHelp(true)+(canMuteEmotes()?"|"+text("battle_emotes_enemy_avatar_help").getString():""):canEmote()?text("battle_emotes_avatar_help").getString():"");
		}
		if(v.phase.equals("deck_build")){
			var roster=MobDeckAvailability.roster(v.battle);MobDeckBuilder.Grid g=deckGrid();
			for(int i=0;i<deckButtons.size()/2;i++){
				// Stepper regions are clipped to the viewport: a button at y 90 with the viewport
				// from 100 to 300 gets a region from 100 with height 10, and rows entirely outside
				// are skipped.
				int id=roster.get(g.first()+i).id();DrmEditorUi.SkinButton remove=deckButtons.get(i*2),add=deckButtons.get(i*2+1);int hy=Math.max(remove.getY(),g.viewport().y());int hh=Math.min(remove.getY()+20,g.viewport().y()+g.viewport().h())-hy;if(hh<=0)continue;
				hover.addRegion(remove.getX(),hy,remove.getWidth(),hh,()->MobBattleRenderer.text("battle_remove_card",MobBattleRenderer.name(d,id)).getString(),()->"");
				hover.addRegion(add.getX(),hy,add.getWidth(),hh,()->MobBattleRenderer.text("battle_add_card",MobBattleRenderer.name(d,id)).getString(),()->"");
			}
		}
	}
	/**
	 * Formats the leader's name with its remaining and total charges.
	 */
	private Component leaderLabel(boolean enemy){MobLeaders.Ability ability=MobLeaders.ability(v.battle,enemy);return MobBattleRenderer.text("battle_leader_label",text("leader_"+ability.id()),MobLeaders.remaining(v.battle,enemy),ability.charges());}
	private String leaderHelp(boolean enemy){MobLeaders.Ability ability=MobLeaders.ability(v.battle,enemy);return MobBattleRenderer.text("leader_"+ability.id()+"_help").getString()+"|"+MobBattleRenderer.text("battle_leader_charges",MobLeaders.remaining(v.battle,enemy),ability.charges()).getString();}
	/**
	 * Runs for each state packet; the base class may replace v, so the old view is kept for
	 * comparison.
	 */
	@Override void update(JsonObject packet){
		GameView old=v;super.update(packet);music.tick(v,d.mobBattle.presentation.music);MobBattleView b=v.battle;coinToss.sync(v);
		// The layers only advance when a new view object has arrived.
		if(old!=v){
			scene.update(old.battle,b,d.mobBattle.presentation);
			battlePresentation.update(old.battle,b,old.phase,v.phase);
			social.update(b,emotesMuted);
			outcome.update(old,v);
			// On the first packet where the game is done and the outcome shows, all local
			// interaction is cleared, scene pointer buttons 1 and 2 are released and the rulebook
			// is closed.
			if(!old.done&&MobBattleOutcome.visible(v)){drag=null;selected=-1;detail=null;graveOpen=false;scene.release(1);scene.release(2);if(rulesOpen)closeRules();}
		}
		// The selection is an index into the hand, so it is dropped when the hand or phase
		// changes, outside the player's turn, or once a card is played.
		if(!old.phase.equals(v.phase)||!old.battle.hand.equals(b.hand)||b.turn!=0||b.cardPlayed){selected=-1;}
		// A drag survives only in the battle phase, and only while its gesture stays valid for the
		// new view.
		if(drag!=null&&(!v.phase.equals("battle")||!drag.valid(b)))drag=null;
		// When a grave-targeting effect newly appears on the player's turn, the own graveyard
		// opens on its first page.
		if(b.pending!=null&&b.pending.target.equals("grave")&&b.turn==0&&(old.battle.pending==null||!old.battle.pending.target.equals("grave"))){graveOpen=true;enemyGrave=false;graveSelection=gravePage=0;}
		// Widgets are rebuilt when their set or labels change: new player decks in deck_select, a
		// phase change, a new leader or stratagem, or a new recipe in deck_build. The catalog
		// scroll resets only on a phase change, and all other packets only refresh.
		if(v.phase.equals("deck_select")&&!old.battle.playerDecks.equals(b.playerDecks)||!old.phase.equals(v.phase)||old.battle.leaderChoice!=b.leaderChoice||old.battle.stratagemChoice!=b.stratagemChoice||v.phase.equals("deck_build")&&old.battle.deckRecipe!=b.deckRecipe){if(!old.phase.equals(v.phase))catalogScroll.reset();clearWidgets();hover.clearRegions();build();}else refresh();
	}
	/**
	 * Draws the board layer: the clock, the portraits' emotion scale from the social layer, the
	 * board or deck browser under the presentation's shake offset, and the status line.
	 */
	@Override protected void drawBody(GuiGraphicsExtractor g,int mx,int my,float delta){
		if(!tutorial.active())MobBattleClock.draw(g,v,clockX());MobBattleView b=v.battle;
		social.present(participants);
		participants.emotionScale(false,social.portraitScale(false));
		participants.emotionScale(true,social.portraitScale(true));
		// Status text is chosen in priority order: spectator notices, PvP waiting or deck-select
		// notices, the finished game, the mulligan redraw count, deck_build notes, then in battle
		// the enemy turn, the pending target prompt or play-state hints. A selected card that can
		// be played on neither row 0 nor row 1 gets the no-targets text.
		Component status=v.spectator?text(b.spectatorHandsVisible?"table_spectating_open":"table_spectating"):v.pvp&&v.localReady&&v.phase.equals("mulligan")?text("table_waiting_redraw"):v.pvp&&v.phase.equals("deck_select")?text("table_select_deck"):v.done?Component.translatable("game.lorvifen_minigames."+v.message):v.phase.equals("mulligan")?MobBattleRenderer.text("battle_mulligan_status",b.redraws):v.phase.equals("deck_build")?b.collectionDeck?text("table_owned_help"):b.opponentMissing.isEmpty()?text("battle_deck_requirements"):MobBattleRenderer.text("battle_opponent_mods",String.join(", ",b.opponentMissing.stream().map(MobOptionalDecks::modName).toList())):v.phase.equals("battle")?b.turn!=0?text("battle_enemy_turn"):b.pending!=null?MobBattleGuidance.prompt(b):text(b.cardPlayed?"battle_after_play":b.actionTaken?"battle_card_required":selected>=0?!MobBattleEffects.canPlay(b,b.hand.get(selected),0,false)&&!MobBattleEffects.canPlay(b,b.hand.get(selected),1,false)?"battle_no_targets":"battle_choose_row":"battle_play_hint"):Component.translatable("game.lorvifen_minigames." + v.message);
		g.pose().pushMatrix();PortGui.translate(g,battlePresentation.shakeX(),battlePresentation.shakeY());
		// While modal, the mouse is passed as -1 so nothing under the flyout highlights; the
		// dragged card's index is passed only after the drag has moved.
		if(v.phase.equals("deck_select"))deckBrowser.draw(g,modal()?-1:mx,modal()?-1:my);
		else MobBattleRenderer.extractRenderState(g,d,v,field,modal()?-1:mx,modal()?-1:my,selected,catalogScroll.offset(),drag!=null&&drag.moved?drag.index:-1,battlePresentation,participants,scene);
		g.nextStratum();g.pose().popMatrix();
		// On the player's turn with a pending target or a selection, the status is drawn in a bar
		// 18 pixels above the hand, tinted with the target colour when an effect is pending.
		if(!v.done&&v.phase.equals("battle")&&playerTurn()&&(b.pending!=null||selected>=0)){int y=field.handY()-18;g.fill(field.fieldX(),y,field.fieldX()+field.fieldW(),y+14,0xDF17232B);GameText.centered(g,font,status,field.fieldX()+field.fieldW()/2,y+3,b.pending!=null?MobBattleGuidance.targetColor(b):0xFF9DCAC3);} 
		if(v.spectator) g.text(font,status,field.fieldX(),field.handY()-18,0xFFBEC8CF,false);
		tutorial.draw(g);
	}
	/**
	 * Every caller builds the grid from the same roster and scroll offset, so the widget slots,
	 * refresh and the hover regions agree on which card each slot holds.
	 */
	MobDeckBuilder.Grid deckGrid(){return MobDeckBuilder.Grid.of(field,d,MobDeckAvailability.roster(v.battle),catalogScroll.offset());}
	MobScrollArea catalogScroller(){return catalogScroll;}
	private void rebuildCatalog(){clearWidgets();hover.clearRegions();build();}
	/**
	 * The 3D scene is used only when it is active and outside the deck phases; elsewhere the flat
	 * renderer handles hits.
	 */
	private boolean worldField(){return scene.active()&&!java.util.Set.of("deck_select","deck_build").contains(v.phase);}
	/**
	 * Re-resolves the inspected unit by uid across allies, enemies, both graveyards and hand
	 * states on each draw, so power and token changes show, and keeps the stored unit if it is no
	 * longer found. Art is animated only for non-enemy, non-token cards that support it.
	 */
	private MobBattleRenderer.Inspection printedDetail(){
		if(detail==null)return null;
		MobBattleView.Unit current=detail.unit()==null?null:java.util.stream.Stream.of(v.battle.allies,v.battle.enemies,v.battle.graveyard,v.battle.enemyGraveyard,v.battle.handStates).flatMap(java.util.Collection::stream).filter(u->u.uid==detail.unit().uid).findFirst().orElse(detail.unit());
		boolean enemy=current!=null&&v.battle.enemies.contains(current);int id=current==null?detail.id():current.card;
		detail=new MobBattleRenderer.Inspection(id,current==null?detail.power():current.power,current==null?detail.token():current.token,current,!enemy&&(current==null?!detail.token():!current.token)&&MobAnimatedArt.animated(d,id));
		return detail;
	}
	/**
	 * Resolves what is under the pointer: first the spectator-visible enemy hand, then the own
	 * hand, using a hand state's power when one exists for that index and the card's base power
	 * otherwise, then the board. Hidden enemy units resolve to null.
	 */
	private MobBattleRenderer.Inspection inspection(double x,double y){int enemy=v.battle.spectatorHandsVisible?field.enemyHandHit(x,y,v.battle.spectatorEnemyHand.size()):-1;if(enemy>=0){int id=v.battle.spectatorEnemyHand.get(enemy);return enemy<v.battle.spectatorEnemyHandStates.size()?new MobBattleRenderer.Inspection(id,v.battle.spectatorEnemyHandStates.get(enemy).power,false,v.battle.spectatorEnemyHandStates.get(enemy)):new MobBattleRenderer.Inspection(id,v.battle.card(id).power(),false);}int hand=field.handHit(x,y,v.battle.hand.size());if(hand>=0){int id=v.battle.hand.get(hand);return hand<v.battle.handStates.size()?new MobBattleRenderer.Inspection(id,v.battle.handStates.get(hand).power,false,v.battle.handStates.get(hand)):new MobBattleRenderer.Inspection(id,v.battle.card(id).power(),false);}MobBattleRenderer.Inspection found=worldField()?scene.inspect(x,y):MobBattleRenderer.inspect(field,v.battle,x,y);return found!=null&&found.unit()!=null&&found.unit().hidden&&v.battle.enemies.contains(found.unit())?null:found;}
	private int unitHit(double x,double y,boolean enemy){return worldField()?scene.unitAt(x,y,enemy):MobBattleRenderer.unitHit(field,v.battle,x,y,enemy);}
	/**
	 * Drops the drag and ends music control interaction before the screen is reinitialised.
	 */
	@Override protected void beforeReinit(){drag=null;musicControls.finish();}
	/**
	 * Tooltips are suppressed during the outcome, modals, drags, camera pointer use and open
	 * choice menus.
	 */
	@Override protected boolean hoverBlocked(){return MobBattleOutcome.visible(v)||modal()||drag!=null||scene.pointer()||EditorChoiceMenu.active(this);}
	/**
	 * Tries layers in priority order, and each one consumes the click: mechanic choice, tutorial,
	 * coin toss, outcome, rulebook, card detail, graveyard, active drag, portraits, spectator
	 * hand, camera, stratagem and inspection, then widgets and the board.
	 */
	@Override protected boolean clickLogical(double x,double y,int button){
		// A pending mechanic choice swallows every click; only a left click on an option sends its
		// index.
		if(v.battle!=null&&v.battle.choice!=null){if(button==0){int pick=MobMechanicChoiceUi.hit(v.battle.choice,logicalWidth,logicalHeight,x,y);if(pick>=0)input("choose",pick);}return true;}
		if(tutorial.click(x,y,button))return true;
		if(coinToss.active())return true;
		if(MobBattleOutcome.visible(v)){
			// While the outcome is announcing, a left click skips it; once it is ready, the footer
			// buttons are tried in the order good game, again, close, and every click is consumed.
			if(outcome.announcing()){if(button==0){outcome.skip();refresh();}return true;}
			if(button==0&&outcome.ready()){if(goodGame.visible&&PortInputs.click(goodGame,x,y,button))return true;if(PortInputs.click(again,x,y,button))return true;PortInputs.click(resultClose,x,y,button);}
			return true;
		}
		if(rulesOpen)return rulebook.click(x,y,button);
		// In the detail flyout a click on its scrollbar wins; a right click or a click on the
		// close box closes the flyout.
		if(detail!=null){if(detailScroll.click(x,y))return true;if(button==1||MobCardDetail.closeHit(d,detail,logicalWidth,logicalHeight,x,y)){detail=null;refresh();}return true;}
		if(graveOpen){graveClick(x,y,button);return true;}
		// Any click during a drag cancels both the drag and the selection.
		if(drag!=null){drag=null;selected=-1;refresh();return true;}
		if(canEmote()&&portraitHit(false,x,y)&&button==1){openEmotes();return true;}
		if(canMuteEmotes()&&portraitHit(true,x,y)&&button==1){toggleEmotesMuted();return true;}
		if(v.spectator&&v.battle.spectatorHandsVisible&&field.enemyHandHit(x,y,v.battle.spectatorEnemyHand.size())>=0&&(button==0||button==1)){detail=inspection(x,y);detailScroll.reset();refresh();return true;}
		// Right and middle clicks on the 3D field start camera control.
		if(worldField()&&scene.contains(x,y)&&(button==1||button==2)){scene.press(x,y,button);return true;}
		if(button==0&&stratagemHit(x,y,false)&&playerTurn()&&tutorial.allows("stratagem")){activateStratagem();return true;}
		// A right click inspects a browser card in deck_select, a catalog card in deck_build, and
		// otherwise whatever inspection finds; the tutorial is told which card was inspected.
		if(button==1){if(v.phase.equals("deck_select")){int id=deckBrowser.cardAt(x,y);if(id>=0)detail=new MobBattleRenderer.Inspection(id,v.battle.card(id).power(),false);}else if(v.phase.equals("deck_build")){MobDeckBuilder.Grid g=deckGrid();int at=g.hit(x,y,MobDeckAvailability.roster(v.battle).size()-g.first());if(at>=0){MobCards.Card c=MobDeckAvailability.roster(v.battle).get(g.first()+at);detail=new MobBattleRenderer.Inspection(c.id(),c.power(),false);}}else detail=inspection(x,y);if(detail!=null){tutorial.inspected(detail.id());detailScroll.reset();refresh();return true;}}
		if(button!=0)return false;
		if(v.phase.equals("deck_select")&&deckBrowser.click(x,y))return true;
		// A scroll-bar click in the catalog rebuilds the widgets so the steppers follow the new
		// offset.
		if(v.phase.equals("deck_build")&&catalogScroll.click(x,y)){rebuildCatalog();return true;}
		if(super.clickLogical(x,y,button))return true;
		if(!java.util.Set.of("deck_select","deck_build").contains(v.phase))for(boolean enemy:new boolean[]{true,false})if(MobBattleRenderer.graveHit(field,enemy,x,y)){openGrave(enemy);return true;}
		if(v.spectator){detail=inspection(x,y);if(detail!=null){detailScroll.reset();refresh();}return true;}
		if(v.done)return false;
		if(v.phase.equals("deck_select"))return false;
		if(v.phase.equals("deck_build"))return false;
		MobBattleView b=v.battle;
		// With a pending target on the player's turn, clicks pick units on the side the effect
		// names; a miss is still consumed.
		if(b.pending!=null&&playerTurn()){int uid=unitHit(x,y,b.pending.target.equals("enemy"));if(uid>=0)input("target",uid);return true;}
		int card=field.handHit(x,y,b.hand.size());
		if(card>=0){
			// In the mulligan a hand click redraws that card; in battle it selects the card and
			// starts a drag that becomes a placement if released over a socket.
			if(v.phase.equals("mulligan")){if(tutorial.allows("redraw"))input("redraw",card);}
			else if(playerTurn()&&!b.cardPlayed&&(tutorial.allows("tutorial_select")||tutorial.allows("place"))){selected=card;tutorial.selected(card);drag=new MobCardDrag(field,b,card,x,y);refresh();}
			return true;
		}
		// The socket encodes the row as socket/9 and the column as socket%9, and the place value
		// packs the hand index at 18 per card, so card 2 in socket 11 (row 1, column 2) sends 47.
		if(selected>=0&&playerTurn()){int socket=placementSocket(b.hand.get(selected),x,y);if(socket>=0){if(MobBattlePlacement.canPlace(b,b.hand.get(selected),socket/9,socket%9,false)){input("place",selected*18+socket);selected=-1;refresh();}return true;}}
		// Clicking an own unit sends an order for it when the tutorial allows.
		if(playerTurn()&&tutorial.allows("order")){int uid=unitHit(x,y,false);if(uid>=0){selected=-1;input("order",uid);refresh();return true;}}
		// Clicks anywhere else clear the selection and fall through.
		if(selected>=0){selected=-1;refresh();}
		return false;
	}
	/**
	 * Looks up the socket on whichever side the card must be placed, which need not be the
	 * player's own.
	 */
	private int placementSocket(int card,double x,double y){boolean enemy=MobBattlePlacement.side(v.battle,card,false);return worldField()?scene.socketAt(x,y,enemy):field.socketAt(x,y,enemy);}
	private void openGrave(boolean enemy){graveOpen=true;enemyGrave=enemy;graveSelection=gravePage=0;refresh();}
	/**
	 * Pages hold 12 cards and the last page is (size-1)/12, so 25 cards give pages 0 to 2 and an
	 * empty pile stays on page 0. A left click chooses a card and a right click inspects it.
	 */
	private void graveClick(double x,double y,int button){
		MobGraveyard.Grid grid=new MobGraveyard.Grid(logicalWidth,logicalHeight);var grave=enemyGrave?v.battle.enemyGraveyard:v.battle.graveyard;
		if(button==0&&grid.close(x,y)){graveOpen=false;refresh();return;}
		if(button==0&&grid.prev(x,y)){gravePage=Math.max(0,gravePage-1);return;}
		if(button==0&&grid.next(x,y)){gravePage=Math.min(Math.max(0,(grave.size()-1)/12),gravePage+1);return;}
		int at=grid.hit(x,y,grave.size()-gravePage*12);if(at<0)return;graveSelection=at;
		chooseGrave(gravePage*12+at,button==1);
	}
	/**
	 * Indexes outside the pile are ignored, so keyboard selections past the last card do nothing.
	 */
	private void chooseGrave(int index,boolean inspect){
		MobBattleView b=v.battle;var grave=enemyGrave?b.enemyGraveyard:b.graveyard;
		if(index<0||index>=grave.size())return;
		MobBattleView.Unit u=grave.get(index);
		// Shows the card's detail on a right click, in the enemy pile, or when no grave-targeting
		// effect is pending; otherwise the unit is sent as the target only if it is among the
		// effect's legal targets.
		if(inspect||enemyGrave||b.pending==null||!b.pending.target.equals("grave"))
			{detail=new MobBattleRenderer.Inspection(u.card,b.card(u.card).power(),u.token);refresh();}
		else if(MobBattleEffects.targets(b,b.pending).stream().anyMatch(t->t.uid==u.uid)){input("target",u.uid);graveOpen=false;refresh();}
	}
	@Override protected boolean defaultPresentation(){return false;}
	/**
	 * Refreshes when the coin toss asks for it, or when the footer's visibility no longer matches
	 * the outcome's readiness.
	 */
	@Override public void tick(){super.tick();pass.tick();battlePresentation.tick();music.tick(v,d.mobBattle.presentation.music);outcome.tick();if(coinToss.tick()||MobBattleOutcome.visible(v)&&again.visible!=outcome.ready())refresh();}
	/**
	 * When the screen is only suspended the long-lived layers stay open; otherwise all of them are
	 * closed.
	 */
	@Override public void removed(){musicControls.finish();if(!suspended()){music.close();scene.close();battlePresentation.close();outcome.close();social.close();participants.close();}super.removed();}
	/**
	 * Any mechanic choice, coin toss, rulebook, card detail or open graveyard makes the screen
	 * modal.
	 */
	@Override protected boolean modal(){return v.battle!=null&&v.battle.choice!=null||coinToss.active()||rulesOpen||detail!=null||graveOpen;}
	/**
	 * A release goes first to the music controls, then is swallowed by the outcome, then passes to
	 * the rulebook, detail scroll, camera and drag in turn.
	 */
	@Override protected boolean releaseLogical(double x,double y,int button){
		if(musicControls.release(button)){super.releaseLogical(x,y,button);return true;}
		if(MobBattleOutcome.visible(v))return true;
		if(rulesOpen)return rulebook.release();
		if(detailScroll.release())return true;
		// Releasing the right button over the scene without moving the camera opens that unit's
		// detail.
		if(scene.pointer()&&scene.release(button)){if(button==1&&!scene.moved()){detail=scene.inspect(x,y);detailScroll.reset();refresh();}return true;}
		// The gesture is cleared before its drop is evaluated. A moved drag loses the selection
		// while a tap keeps it for click-to-place, and the place input is sent only if the drop
		// resolves while it is still the player's turn with nothing modal.
		if(drag!=null){if(button!=0)return true;MobCardDrag gesture=drag;drag=null;int place=gesture.place(v.battle,x,y,placementSocket(gesture.card,x,y));if(gesture.moved)selected=-1;if(place>=0&&playerTurn()&&!modal())input("place",place);refresh();return true;}
		if(v.phase.equals("deck_select")&&deckBrowser.release())return true;
		if(v.phase.equals("deck_build")&&catalogScroll.release())return true;
		return modal()||super.releaseLogical(x,y,button);
	}
	@Override protected boolean dragLogical(double x,double y,int button,double dx,double dy){
		if(MobBattleOutcome.visible(v))return true;
		if(pass.cancelOutside(x,y,button))return true;
		if(rulesOpen)return rulebook.drag(y);
		if(detail!=null){detailScroll.drag(y);return true;}
		if(scene.pointer()){scene.drag(x,y,dx,dy);return true;}
		if(!modal()&&v.phase.equals("deck_select")&&deckBrowser.drag(y))return true;
		// Dragging the catalog scroll bar rebuilds the widgets for the new offset.
		if(!modal()&&v.phase.equals("deck_build")&&catalogScroll.drag(y)){rebuildCatalog();return true;}
		// Only the left button moves a dragged card; other buttons are swallowed.
		if(drag!=null){if(button==0)drag.move(x,y);return true;}
		return modal()||super.dragLogical(x,y,button,dx,dy);
	}
	@Override protected boolean scrollLogical(double x,double y,double h,double scroll){
		if(MobBattleOutcome.visible(v))return true;
		if(rulesOpen)return rulebook.wheel(scroll);
		if(detail!=null){detailScroll.wheel(x,y,scroll);return true;}
		if(drag!=null)return true;
		if(!modal()&&musicControls.wheel(x,y,scroll))return true;
		if(!modal()&&worldField()&&scene.contains(x,y)){scene.zoom(scroll);return true;}
		if(!modal()&&v.phase.equals("deck_select"))return deckBrowser.wheel(x,y,scroll);
		if(!modal()&&v.phase.equals("deck_build")&&catalogScroll.wheel(x,y,scroll)){rebuildCatalog();return true;}
		// Wheel up pages back and wheel down pages forward, clamped to the first and last page.
		if(graveOpen&&detail==null){var grave=enemyGrave?v.battle.enemyGraveyard:v.battle.graveyard;gravePage=Math.max(0,Math.min(Math.max(0,(grave.size()-1)/12),gravePage-(int)Math.signum(scroll)));return true;}
		return modal()||super.scrollLogical(x,y,h,scroll);
	}
	@Override public boolean keyPressed(int key,int scan,int modifiers){
		// During the announcement, Escape, Return or Space skip it, and all other keys are
		// swallowed.
		if(MobBattleOutcome.visible(v)&&outcome.announcing()){if(key==SDLScancode.SDL_SCANCODE_ESCAPE||key==SDLScancode.SDL_SCANCODE_RETURN||key==SDLScancode.SDL_SCANCODE_SPACE){outcome.skip();refresh();}return true;}
		// Return on a ready outcome presses the focused close button or good game button, and
		// again otherwise.
		if(MobBattleOutcome.visible(v)&&key==SDLScancode.SDL_SCANCODE_RETURN){if(outcome.ready()){if(getFocused()==resultClose)resultClose.onPress(new KeyEvent(SDLScancode.SDL_SCANCODE_RETURN,0,0));else if(getFocused()==goodGame&&goodGame.active)goodGame.onPress(new KeyEvent(SDLScancode.SDL_SCANCODE_RETURN,0,0));else again.onPress(new KeyEvent(SDLScancode.SDL_SCANCODE_RETURN,0,0));}return true;}
		if(rulesOpen)return rulebook.key(key,scan,modifiers);
		// While dragging, Escape cancels the drag and every key is consumed.
		if(drag!=null){if(key==SDLScancode.SDL_SCANCODE_ESCAPE){drag=null;selected=-1;refresh();}return true;}
		if(!modal()&&key==SDLScancode.SDL_SCANCODE_ESCAPE&&selected>=0){selected=-1;refresh();return true;}
		if(modal()){
			// Escape closes the detail before the graveyard. Graveyard keys move the highlight
			// over a 12-slot page in rows of 6: right and left step by 1, down and up by 6,
			// clamped to 0..11, so slot 8 plus down gives 11. Return chooses the highlighted card,
			// and chooseGrave ignores slots past the pile's end.
			if(key==SDLScancode.SDL_SCANCODE_ESCAPE){if(detail!=null)detail=null;else graveOpen=false;refresh();}
			else if(graveOpen&&detail==null){if(key==SDLScancode.SDL_SCANCODE_RIGHT)graveSelection=Math.min(11,graveSelection+1);if(key==SDLScancode.SDL_SCANCODE_LEFT)graveSelection=Math.max(0,graveSelection-1);if(key==SDLScancode.SDL_SCANCODE_DOWN)graveSelection=Math.min(11,graveSelection+6);if(key==SDLScancode.SDL_SCANCODE_UP)graveSelection=Math.max(0,graveSelection-6);if(key==SDLScancode.SDL_SCANCODE_RETURN)chooseGrave(gravePage*12+graveSelection,false);}
			return true;
		}
		return super.keyPressed(key,scan,modifiers);
	}
	/**
	 * Typed characters go nowhere while a modal is open.
	 */
	@Override public boolean charTyped(char c,int modifiers){return modal()||super.charTyped(c,modifiers);}
	/**
	 * A mechanic choice or coin toss replaces everything else, and the rulebook goes in a flyout.
	 * Otherwise it draws effects, the outcome or result, social and tooltips, then the dragged
	 * card and the base overlay, and finally the detail or graveyard flyout when modal.
	 */
	@Override protected void drawOverlay(GuiGraphicsExtractor g,int mx,int my,float delta){
		MobBattleLayers.finishDepth(g);
		if(v.battle!=null&&v.battle.choice!=null){MobMechanicChoiceUi.draw(g,d,v.battle.choice,logicalWidth,logicalHeight,mx,my);return;}
		if(coinToss.active()){coinToss.draw(g,logicalWidth,logicalHeight,delta);return;}
		// The flyout is ended in finally so that the graphics state stays balanced even if drawing
		// the rulebook throws.
		if(rulesOpen){GameFlyoutUi.begin(g,logicalWidth,logicalHeight);try{rulebook.draw(g,mx,my,delta,!v.done);}finally{GameFlyoutUi.end(g);}return;}
		if(!modal()){
			battlePresentation.draw(g);
			// The outcome and result are drawn at depth 900 above the board; the outcome paints
			// its own footer buttons here because renderWidgets skips widgets while it shows.
			g.nextStratum();g.pose().pushMatrix();PortGui.translate(g,0.0,0.0,900.0);
			if(MobBattleOutcome.visible(v)){outcome.draw(g,v,field,participants);if(outcome.ready()){if(goodGame.visible)goodGame.extractRenderState(g,mx,my,delta);again.extractRenderState(g,mx,my,delta);resultClose.extractRenderState(g,mx,my,delta);}}
			else if(!tutorial.active())MobBattleResult.draw(g,v,field,participants);g.nextStratum();g.pose().popMatrix();
			if(!MobBattleOutcome.visible(v))social.draw(g,field,participants,v.pvp);
			if(drag==null&&!scene.pointer()&&!EditorChoiceMenu.active(this)&&v.phase.equals("battle")){
				// Tooltips for both stratagem markers and for unit status lists appear only when
				// no drag, camera pointer or choice menu is active.
				for(boolean enemy:new boolean[]{true,false})if(stratagemHit(mx,my,enemy))GameHoverUi.draw(g,font,text("stratagem_name_"+MobStratagems.choice(v.battle,enemy)).getString(),stratagemHelp(enemy),mx,my,logicalWidth,logicalHeight);
				MobBattleRenderer.Inspection inspected=inspection(mx,my);if(inspected!=null&&inspected.unit()!=null){String states=MobUnitStatuses.description(inspected.unit());if(!states.isEmpty())GameHoverUi.draw(g,font,MobBattleRenderer.name(d,inspected.id()).getString(),states,mx,my,logicalWidth,logicalHeight);}
			}
		}
		// The dragged card is drawn 48 by 70 at the pointer minus the grab offset, with a 1-pixel
		// outline, at depth 900.
		if(drag!=null&&drag.moved){g.pose().pushMatrix();PortGui.translate(g,0.0,0.0,900.0);int x=(int)(drag.x-drag.offsetX),y=(int)(drag.y-drag.offsetY);
			MobBattleRenderer.card(g,d,drag.card,v.battle.card(drag.card).power(),false,x,y,48,70);
			g.outline(x-1,y-1,50,72,0xFF9DCAC3);g.nextStratum();g.pose().popMatrix();}
		super.drawOverlay(g,mx,my,delta);
		if(!modal())return;
		GameFlyoutUi.begin(g,logicalWidth,logicalHeight);
		try{
			// The detail flyout takes precedence over the graveyard, and printedDetail re-resolves
			// its unit every frame.
			if(detail!=null)
				MobCardDetail.draw(g,d,printedDetail(),logicalWidth,logicalHeight,mx,my,detailScroll);
			else MobGraveyard.draw(g,d,v.battle,enemyGrave,gravePage,graveSelection,logicalWidth,logicalHeight,mx,my);
		}finally{GameFlyoutUi.end(g);}
	}
	/**
	 * In the tutorial, closing backs out of the rulebook, then the detail, then asks for the
	 * tutorial menu instead of leaving the screen.
	 */
	@Override public void onClose(){
		if(tutorial.active()){
			if(rulesOpen){closeRules();return;}
			if(detail!=null){detail=null;refresh();return;}
			MinigamesClient.request("tutorial_menu");
			return;
		}
		// Outside the tutorial, an outcome announcement is skipped first and an open rulebook is
		// closed before the screen itself closes.
		if(MobBattleOutcome.visible(v)&&outcome.announcing()){outcome.skip();refresh();return;}
		if(rulesOpen){closeRules();return;}
		drag=null;super.onClose();
	}
	/**
	 * Widgets are not drawn while the outcome or a mechanic choice shows; drawOverlay paints the
	 * footer buttons instead.
	 */
	@Override protected void renderWidgets(GuiGraphicsExtractor g,int mx,int my,float delta){if(!MobBattleOutcome.visible(v)&&(v.battle==null||v.battle.choice==null))super.renderWidgets(g,mx,my,delta);}
	MobBattleOutcome outcome(){return outcome;}
	boolean coinTossActive(){return coinToss.active();}
	boolean coinTossSettled(){return coinToss.settled();}
	boolean rulebookOpen(){return rulesOpen;}
	/**
	 * Participant info feeds the outcome layout, so a visible outcome is refreshed; the field
	 * check avoids refreshing before the first build has created the buttons.
	 */
	@Override void opponent(JsonObject packet){participants.receive(packet);if(field!=null&&MobBattleOutcome.visible(v))refresh();}
	void self(JsonObject packet){participants.self(packet,!v.spectator);if(field!=null&&MobBattleOutcome.visible(v))refresh();}
	MobBattleParticipants participants(){return participants;}
	MobDeckBrowser deckBrowser(){return deckBrowser;}
	boolean dragging(){return drag!=null;}
	MobBattlePresentation effects(){return battlePresentation;}
	/**
	 * The clock starts after the lobby button at a table, after the camera buttons on the 3D field
	 * (x 164), and at x 72 otherwise.
	 */
	int clockX(){
		if(tableSession)return 164+Math.max(60,MobBattleControls.actionWidth("table_lobby"))+12;
		return worldField()?164:72;
	}
	MobBattleScene scene(){return scene;}
	MobTutorialGuide tutorialGuide(){return tutorial;}
	void refreshTutorialControls(){refresh();}
	Button enemyLeaderControl(){return enemyLeader;}
	MobBattleRenderer.Layout battlefield(){return field;}
	boolean inspecting(){return detail!=null;}
	boolean graveyardOpen(){return graveOpen;}
	private boolean portraitHit(boolean enemy,double x,double y){MobBattleControls.Box p=MobBattleHud.layout(field).portrait(enemy);return MobBattleRenderer.hit(x,y,p.x(),p.y(),p.w(),p.h());}
	/**
	 * Opens the emote menu anchored at the player's portrait and sends the chosen index as an
	 * emote.
	 */
	private void openEmotes(){
		ArrayList<EditorChoiceMenu.Option> options=new ArrayList<>();
		for(int i=0;i<MobBattleEmotes.IDS.size();i++)options.add(new EditorChoiceMenu.Option(String.valueOf(i),text("battle_emote_"+MobBattleEmotes.IDS.get(i)).getString(),MobBattleEmotes.icon(i)));
		MobBattleControls.Box p=MobBattleHud.layout(field).portrait(false);
		EditorChoiceMenu.openAt(this,font,p.x(),p.y(),p.w(),options,"",logicalWidth,logicalHeight,scale,choice->input("emote",Integer.parseInt(choice)));
	}
	/**
	 * Muting also clears the enemy's current emote, while unmuting only flips the flag and label;
	 * a notice reports the new state.
	 */
	private void toggleEmotesMuted(){
		emotesMuted=!emotesMuted;
		if(emotesMuted){social.muted();participants.clearEmote(true);}
		refresh();
		notice(emotesMuted?"battle_emotes_muted":"battle_emotes_unmuted");
	}

}
