/**
 * Draws a layered tile map and places the rider inside it. Each layer packs 4-bit tile type codes
 * eight per int in tileLayout, keeps the entity for each tile in tileObjects, and stores repeat
 * counts in tileFrames, which every non-colour tile type consumes in order. render draws the
 * layers in order; after the tiles of the layer numbered activeRow it draws the rider's shadow,
 * optional trail and six body parts, so later layers cover the rider. update lifts the freeze,
 * places a trick prompt near the rider clamped to upperLayer, and advances animation and camera.
 * Tiles are culled against a 176 by 220 screen.
 */
public final class MapScene extends Entity {

    // Tile type codes, stored as 4-bit fields in tileLayout
    private static final int LEAF_COLOR =               0x00,   // solid color rectangle
                             LEAF_TILE =                0x01,   // image, repeated horizontally
                             NODE_ITEM =                0x02,   // node whose first child holds the image
                             LEAF_IMAGE =               0x03,   // image, drawn only while visible
                             LEAF_FRAME =               0x04,   // atlas frame, repeated horizontally
                             NODE_TILE =                0x05,   // node whose first child holds an atlas frame
                             LEAF_FRAME_CUT =           0x06;   // atlas frame, cut to the sprite's box
    // Number of tiles in each layer
    public short[] tileCounts = null;
    // Array of layers -> array of bitfields describing types of tiles
    public int[][] tileLayout = null;
    // Array of layers -> array of tile references (of mixed types)
    public Entity[][] tileObjects = null;
    // Array of layers -> repeat counts of the tiles that use one
    public byte[][] tileFrames;
    public Node lowerLayer;
    // Vertical bounds for the trick prompt sprites
    public Node upperLayer;
    /**
     * Prompt shown when the rider's cursorCol is not -1, placed 217 px below the anchor;
     * cursorSprite is used when it is -1, at 131 px.
     */
    public Sprite playerSprite;
    public Sprite cursorSprite;
    public Counter mapSprites;
    /**
     * A GameState built from the world's player in the constructor. It supplies the anchor,
     * shadow, trail ring and six body parts that update and render position.
     */
    public GameState player;
    /**
     * scrollX is the horizontal camera offset; the vertical offset is scrollY minus depth, both
     * here and in render.
     */
    public AudioConfig viewport;

    public short layerCount;
    /**
     * While frozen, update counts freezeTicks down to zero and then reattaches mapSprites to the
     * world's map clock.
     */
    public boolean frozen;
    public int freezeTicks;
    public int mapPack;

    public final void update(int elapsedMs, int millis) {
        // When the run is over, nothing updates: no prompt, animation or camera.
        if (Skater.isRunOver(Skater.game.screen.world)) {
            return;
        }
        if (frozen) {
            if (freezeTicks > 0) {
                freezeTicks--;
            } else {
                frozen = false;
                Skater.attach(mapSprites, Skater.game.screen.world.mapClock);
            }
        }
        if (Skater.isPromptDue(Skater.game.screen.world.player.ahead)) {
            // Both prompts are hidden first, so at most one is visible after this block.
            Skater.setVisible(false, playerSprite);
            Skater.setVisible(false, cursorSprite);
            Skater rider = Skater.game.screen.world.player;
            if (Skater.canShowPrompt(rider)) {
                int offset = 0;
                // Rider state 6 nudges the prompt 8 px right and state 1 nudges it 4 px left.
                if (rider.ahead == 6) {
                    offset = 8;
                } else if (rider.ahead == 1) {
                    offset = -4;
                }
                Entity sprite;
                short y;
                short pixelX;
                if (rider.cursorCol == -1) {
                    sprite = cursorSprite;
                    pixelX = (short) offset;
                    y = 131;
                } else {
                    sprite = playerSprite;
                    pixelX = (short) offset;
                    y = 217;
                }
                // Centres the sprite on the rider's anchor in screen space. For example, offset 8,
                // sprite width 16, anchorX 300, scrollX 250 and anchorWidth 20 give 8 - 8 + (300 -
                // 250 + 10) = 60.
                pixelX = (short)(pixelX - (sprite.width >> 1));
                pixelX = (short)(pixelX + (player.anchorX - viewport.scrollX + (player.anchorWidth >> 1)));
                short pixelY = player.anchorY;
                pixelY = (short)(pixelY - (short)(viewport.scrollY - viewport.depth));
                pixelY = (short)(pixelY + (short)(y - (sprite.height >> 1)));
                // Keep the prompt inside the upper layer
                short top = upperLayer.originY;
                short bottom = (short)(top + upperLayer.height);
                // For example, top 10 and height 200 give bottom 210, so a 20 px sprite placed at
                // 200 moves up to 190.
                if (pixelY < top) {
                    pixelY = top;
                } else if (pixelY + sprite.height > bottom) {
                    pixelY = (short)(bottom - sprite.height);
                }
                Skater.setPosition(pixelX, pixelY, sprite);
                Skater.setVisible(true, sprite);
            }
        } else {
            Skater.setVisible(false, playerSprite);
            Skater.setVisible(false, cursorSprite);
        }
        // Layer positioning, animation and camera run every tick, whether or not a prompt is
        // shown.
        Skater.positionNode(upperLayer);
        Skater.updateAnimation(elapsedMs, millis, player);
        Skater.updateCamera(millis, viewport);
    }

    public final void render(Clip clip) {
        // Skip drawing when this scene does not overlap the clip
        short left = originX;
        short top = originY;
        short clipLeft = Skater.clipLeft(clip);
        short clipTop = Skater.clipTop(clip);
        int clipRight = clipLeft + clip.clipWidth;
        int right = left + width;
        int clipBottom = clipTop + clip.clipHeight;
        int bottom = top + height;
        if (clipLeft > left) {
            left = clipLeft;
        }
        if (clipTop > top) {
            top = clipTop;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        // The short casts keep the width and height tests in 16-bit range. For example, a scene
        // starting at x 200 with the clip ending at 176 gives a negative width and returns early.
        boolean overlaps = (short) (right - left) > 0
                && (short) (bottom - top) > 0;
        if (!overlaps) {
            return;
        }

        Skater rider = Skater.game.screen.world.player;
        short scrollX = this.viewport.scrollX;
        short scrollY = (short) (this.viewport.scrollY - this.viewport.depth);
        // The rider is drawn after the layer one above its lane. When airTime exceeds 166, that
        // layer moves up one if the rider is locked and down one otherwise.
        int activeRow = Skater.currentLaneHeight(rider) + 1;
        // Adjust the layer after which the player is drawn
        if (rider.airTime > 0) {
            int y = rider.airTime;
            if (rider.locked) {
                y = -y;
            }
            if (y < 0) {
                y = -y;
            }
            if (y > 166) {
                if (rider.airTime > 0 && rider.locked) {
                    activeRow += 1;
                } else {
                    activeRow += -1;
                }
            }
        }

        short layerCount = this.layerCount;

        int[][] tileLayout = this.tileLayout;
        short[] tileWidths = this.tileCounts;
        Entity[][] tileObjects = this.tileObjects;
        Sprite frameSprite;
        Node node;
        Sprite leaf;
        byte[][] tileFrames = this.tileFrames;
        byte[] frames;

        // Row
        for (int i = 0; i < layerCount; ++i) {
            short count = tileWidths[i];
            int[] itemFlags = tileLayout[i];
            Entity[] tileObjectSet = tileObjects[i];
            frames = tileFrames[i];
            // Advances only for tile types 1 to 6, so tileFrames[i] holds one count per non-colour
            // tile, in tile order.
            short frameIndex = 0;
            // Item (tile)
            for (int j = 0; j < count; j++) {
                // Tile j's code sits at bit (j % 8) * 4 of word j / 8. For example, j = 10 reads
                // word 1, shifted right by 8 and masked to 4 bits.
                int drawBits = itemFlags[j >> 3];
                int drawBit = (j & 7) << 2;
                int operation = drawBits >> drawBit;
                operation &= 15;
                Entity tile = tileObjectSet[j];

                switch (operation) {
                    case LEAF_COLOR:
                        Sprite sprite = (Sprite) tile;
                        short overlayX = (short) (sprite.originX - scrollX);
                        short overlayY = (short) (sprite.originY - scrollY);
                        short overlayWidth = sprite.width;
                        short overlayHeight = sprite.height;
                        short overlayRed = sprite.cell[0];
                        short overlayGreen = sprite.cell[1];
                        short overlayBlue = sprite.cell[2];

                        // Culled against the 176 by 220 screen rather than the clip; the colour
                        // comes from the first three cell entries.
                        if (overlayX <= -overlayWidth || overlayX >= 176) { break; }
                        if (overlayY <= -overlayHeight || overlayY >= 220) { break; }

                        ((DrawContext) clip).graphics.setColor(overlayRed, overlayGreen, overlayBlue);
                        ((DrawContext) clip).graphics.fillRect(overlayX, overlayY, overlayWidth, overlayHeight);
                        break;

                    case LEAF_TILE:
                        byte numRepeat = frames[frameIndex++];
                        sprite = (Sprite) tile;
                        Atlas atlas = sprite.picture;
                        // A repeated tile draws the whole atlas image side by side, one cell width
                        // apart, each copy culled horizontally, with the MIDP top-left anchor. A
                        // single tile goes through drawImageAt only while the sprite is visible.
                        if (numRepeat > 1) {
                            overlayX       = (short)(sprite.originX - scrollX);
                            overlayY       = (short)(sprite.originY - scrollY);
                            short tileWide = atlas.cellWidth;
                            short tileTall = atlas.cellHeight;
                            if (overlayY <= -tileTall || overlayY >= 220) { break; }
                            do {
                                if (overlayX > -tileWide && overlayX < 176) {
                                    ((DrawContext) clip).graphics.drawImage(atlas.image, overlayX, overlayY, 20);
                                }
                                overlayX += tileWide;
                                --numRepeat;
                            } while (numRepeat > 0);
                        } else if (sprite.visible) {
                            Skater.drawImageAt(clip, atlas, sprite.originX - scrollX, sprite.originY - scrollY);
                        }
                        break;

                    case NODE_ITEM:
                        numRepeat = frames[frameIndex++];
                        node = (Node) tile;
                        leaf = (Sprite) Skater.getNthChild(0, node);
                        if (numRepeat > 1) {
                            // The child's negated origin is passed as the source offset inside the
                            // node's box.
                            Skater.drawRow(clip, leaf.picture, numRepeat, (short) (node.originX - scrollX), (short) (node.originY - scrollY), node.width, node.height, (short) -leaf.originX, (short) -leaf.originY);
                        } else {
                            Skater.drawSimple(clip, leaf.picture, (short) (node.originX - scrollX), (short) (node.originY - scrollY), node.width, node.height, (short) -leaf.originX, (short) -leaf.originY);
                        }
                        break;

                    case LEAF_IMAGE:
                        numRepeat = frames[frameIndex++];
                        leaf = (Sprite) tile;
                        if (!leaf.visible) {
                            break;
                        }
                        if (numRepeat > 1) {
                            Skater.drawRow(clip, leaf.picture, numRepeat, (short) (leaf.originX - scrollX), (short) (leaf.originY - scrollY), leaf.width, leaf.height, (short) 0, (short) 0);
                        } else {
                            Skater.drawSimple(clip, leaf.picture, (short) (leaf.originX - scrollX), (short) (leaf.originY - scrollY), leaf.width, leaf.height, (short) 0, (short) 0);
                        }
                        break;

                    case LEAF_FRAME:
                        numRepeat = frames[frameIndex++];
                        frameSprite = (Sprite) tile;
                        // Repeated frames are culled vertically once and horizontally per copy,
                        // then drawn with blitFrame. A single frame is culled on both axes and
                        // drawn with paintFrame.
                        if (numRepeat > 1) {
                            Atlas frameAtlas = frameSprite.model;
                            int frameNo = frameSprite.frame;
                            short frameX = (short) (frameSprite.originX - scrollX);
                            short frameY = (short) (frameSprite.originY - scrollY);
                            short frameWide = Skater.frameWidth(frameNo, frameAtlas);
                            short frameTall = Skater.frameHeight(frameNo, frameAtlas);
                            if (frameY > -frameTall && frameY < 220) {
                                for (int rep = 0; rep < numRepeat; rep++) {
                                    if (frameX > -frameWide && frameX < 176) {
                                        Skater.blitFrame(clip, frameAtlas, frameNo, frameX, frameY, frameWide, frameTall, (short) 0, (short) 0);
                                    }
                                    frameX += frameWide;
                                }
                            }
                            break;
                        }
                        Atlas frameAtlas = frameSprite.model;
                        int frameNo = frameSprite.frame;
                        short frameX = (short) (frameSprite.originX - scrollX);
                        short frameY = (short) (frameSprite.originY - scrollY);
                        short frameWide = Skater.frameWidth(frameNo, frameAtlas);
                        short frameTall = Skater.frameHeight(frameNo, frameAtlas);
                        if (frameX > -frameWide && frameX < 176 && frameY > -frameTall && frameY < 220) {
                            Skater.paintFrame(clip, frameAtlas, frameNo, frameX, frameY, frameWide, frameTall, (short) 0, (short) 0, false);
                        }
                        break;

                    case NODE_TILE:
                        numRepeat = frames[frameIndex++];
                        node = (Node) tile;
                        frameSprite = (Sprite) Skater.getNthChild(0, node);
                        if (numRepeat > 1) {
                            Skater.drawTiled(clip, frameSprite.model, frameSprite.frame, numRepeat, (short) (node.originX - scrollX), (short) (node.originY - scrollY), node.width, node.height, (short) -frameSprite.originX, (short) -frameSprite.originY);
                        } else {
                            Skater.drawFrame(clip, frameSprite.model, frameSprite.frame, (short) (node.originX - scrollX), (short) (node.originY - scrollY), node.width, node.height, (short) -frameSprite.originX, (short) -frameSprite.originY);
                        }
                        break;

                    case LEAF_FRAME_CUT:
                        numRepeat = frames[frameIndex++];
                        leaf = (Sprite) tile;
                        if (numRepeat > 1) {
                            Skater.drawTiled(clip, leaf.model, leaf.frame, numRepeat, (short) (leaf.originX - scrollX), (short) (leaf.originY - scrollY), leaf.width, leaf.height, (short) 0, (short) 0);
                        } else {
                            Skater.drawFrame(clip, leaf.model, leaf.frame, (short) (leaf.originX - scrollX), (short) (leaf.originY - scrollY), leaf.width, leaf.height, (short) 0, (short) 0);
                        }
                        break;

                    default:
                        break;
                }

            }

            // If activeRow falls outside 0 to layerCount - 1, the rider is not drawn at all.
            if (i != activeRow) {
                continue;
            }
            GameState player = this.player;
            // Negated screen offsets of the anchor; parts are placed at partsX - playerX, which
            // equals partsX + anchorX - scrollX.
            short playerX = (short)(scrollX - player.anchorX);
            short playerY = (short)(scrollY - player.anchorY);
            // The shadow is drawn only when hoverY is not -1.
            if (player.hoverY != -1) {
                Skater.drawImageAt(clip, player.shadow.picture,
                        player.shadow.originX - (short)(playerX - player.shadowWidth + player.shadow.width / 2),
                        player.shadow.originY - (short)(scrollY - player.hoverY + (player.limitX >> 1 >> 16) - 4));
            }
            if (Skater.game.screen.world.trail) {
                for (int offset = 0; offset < player.trailLength; offset++) {
                    // trailSlots is a ring of six snapshots read oldest first. For example, with
                    // trailNext 2 and trailLength 3, the offsets 0 to 2 read slots 5, 0 and 1.
                    // Each part's frame is swapped for the snapshot's and then restored, so the
                    // live pose below is unchanged.
                    Slot snap = player.trailSlots[(player.trailNext - (player.trailLength - offset) + 6) % 6];
                    for (int subline = 0; subline < 6; ++subline) {
                        Sprite segment = player.parts[subline];
                        short newX = (short)(-(scrollX - snap.snapX));
                        short newY = (short)(-(scrollY - snap.snapY));
                        Skater.setPosition(newX, newY, segment);
                        int oldFrame = segment.frame;
                        Skater.setFrame(snap.frames[subline], segment);
                        segment.render(clip);
                        Skater.applyClip((DrawContext)clip);
                        Skater.setFrame(oldFrame, segment);
                    }

                }
            }
            // All six parts share one position and rely on their own frames for layout; applyClip
            // runs after each render, as in the trail loop.
            for (int subline = 0; subline < 6; ++subline) {
                short newX = (short)(-(playerX - player.partsX));
                short newY = (short)(-(playerY - player.partsY));
                Sprite segment = player.parts[subline];
                Skater.setPosition(newX, newY, segment);
                segment.render(clip);
                Skater.applyClip((DrawContext)clip);
            }
        }
    }

    public MapScene() {
        tileFrames = null;
        mapPack = 79;
        // Needs Skater.game.screen.world.player to exist when the scene is built.
        player = new GameState(Skater.game.screen.world.player);
    }
}
